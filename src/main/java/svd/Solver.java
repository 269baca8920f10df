package svd;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import edu.hws.jcm.awt.ExpressionInput;
import edu.hws.jcm.data.Function;
import edu.hws.jcm.data.Parser;
import edu.hws.jcm.data.Variable;
import edu.hws.jcm.functions.ExpressionFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс, в котором содержится метод решения системы уравнений по МНК.
 * В нем также содержится предварительная обработка строки формулы и таблицы данных.
 */
public class Solver {
    /**
     * Результаты высчтения формулы
     */
    public static double[] values;
    /**
     * Значения по таблице
     */
    public static double[] Cn;
    /**
     * Точность: итерации идут, пока максимальная по модулю поправка больше eps
     * (после решения содержит модуль последней поправки)
     */
    public static double eps = 0.1;
    /**
     * Макимальное число шагов
     */
    public static int maxIteration = 10;
    /**
     * Текущее число шагов
     */
    public static int step = 0;
    /**
     * Мера обусловленности
     */
    public static double conditionNumber = Double.MAX_VALUE;
    /**
     * Относительная ошибка
     */
    public static double relativeErr = 0;
    /**
     * Абсолютная ошибка
     */
    public static double absoluteErr = 0;


    /**
     * Возвращет преобразованную строку с формулой (вместо переменных подставлены значения из таблицы
     *
     * @param expression Строка с формулой
     * @param table      Таблица с данными
     * @return Массив уравнений
     */
    protected static String[] dataPreporation(String expression,String[][] table) {
        String[] equations = new String[table.length - 1];
        String[] names = table[0];
        Cn = new double[table.length - 1];
        for (int j = 1; j < table.length; j++) {
            // The last column holds the observed value and must parse as a double. Row 0 is the
            // header, so all arrays have one entry fewer than the table.
            Cn[j - 1] = Double.parseDouble(table[j][table[0].length - 1]);
            StringBuffer sb = new StringBuffer(expression);
            // Column names are replaced in header order, each only where it stands as a whole name,
            // not inside a longer one such as "x10", "exp" or "C0". A cell value that contains its
            // own column name would be found again on every pass.
            for (int i = 0; i < names.length; i++) {
                String str = names[i];
                Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(str) + "(?![\\p{L}\\p{N}_])").matcher(sb);
                while (matcher.reset(sb).find()) {
                    int start = matcher.start();
                    int end = start + str.length();
                    sb.delete(start, end);
                    sb.insert(start,"(" + table[j][i] + ")");
                }
            }
            // Each equation has the form model minus observed, so its value at the coefficients is
            // the residual.
            sb.append("-(" + table[j][table[0].length-1]+ ")");
            equations[j - 1] = sb.toString();
        }
        // Every line break is stripped so that each equation is a single line for the parser.
        for (int i = 0; i < equations.length; i++) {
            StringBuffer sb = new StringBuffer(equations[i]);
            String str = "\n";
            while (sb.toString().contains(str)) {
                int start = sb.indexOf(str);
                int end = start + str.length();
                sb.delete(start, end);
            }
            equations[i] = sb.toString();
        }
        return equations;
    }

    /**
     * Возвращет преобразованную строку с формулой (вместо переменных подставлены разности значений из таблицы
     * и значений опорной строки nstr)
     *
     * @param expression Строка с формулой
     * @param table      Таблица с данными
     * @param nstr Номер опорной строки таблицы
     *
     * @return Массив уравнений
     */
    protected static String[] dataPreporation(String expression,String[][] table,int nstr) {
        // Here nstr indexes the table directly, where row 0 is the header. Every row, including
        // row nstr itself, yields an equation in differences from row nstr.
        String[] equations = new String[table.length - 1];
        String[] names = table[0];
        Cn = new double[table.length - 1];
        for (int j = 1; j < table.length; j++) {
            Cn[j - 1] = Double.parseDouble(table[j][table[0].length - 1]);
            StringBuffer sb = new StringBuffer(expression);
            for (int i = 0; i < names.length; i++) {
                String str = names[i];
                Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(str) + "(?![\\p{L}\\p{N}_])").matcher(sb);

                while (matcher.reset(sb).find()) {
                    int start = matcher.start();
                    int end = start + str.length();
                    // In the reference row every difference is zero, so a '/' directly before a
                    // column name becomes '*'. The zero then multiplies instead of dividing.
                    if(start>0&&sb.substring(start-1,start).equals("/")&&j==nstr){
                        sb.delete(start-1,start);
                        sb.insert(start-1,"*");
                    }
                    sb.delete(start, end);
                    sb.insert(start,"((" + table[j][i] +")-("+table[nstr][i]+"))");
                }
            }
            sb.append("-((" + table[j][table[0].length-1]+ ")-("+table[nstr][table[0].length-1]+"))");
            equations[j - 1] = sb.toString();
        }
        for (int i = 0; i < equations.length; i++) {
            StringBuffer sb = new StringBuffer(equations[i]);
            String str = "\n";
            while (sb.toString().contains(str)) {
                int start = sb.indexOf(str);
                int end = start + str.length();
                sb.delete(start, end);
            }
            equations[i] = sb.toString();
        }
        return equations;
    }

    /**
     * Возвращет число переменных в уравнениях
     *
     * @param equations Уравнения
     */
    private static int parse(String[] equations) {
        // This counts every "C" in all equations. The total is only an upper bound for the search
        // below.
        int count = 0;
        for (int i = 0; i < equations.length; i++) {
            StringBuffer sb = new StringBuffer(equations[i]);
            String str = "C";
            while (sb.toString().contains(str)) {
                count++;
                int start = sb.indexOf(str);
                int end = start + str.length();
                sb.delete(start, end);
            }
        }
        StringBuffer[] coefficientNames = new StringBuffer[count];
        for (int i = 0; i < count; i++) {
            coefficientNames[i] = new StringBuffer("C");
            coefficientNames[i].append(i);
        }
        // Returns the largest k for which "C(k-1)" occurs somewhere. For example, "C0+C1*(2)-(3)"
        // counts 2 and "C1" is found, so the result is 2. Coefficients are therefore assumed to be
        // named C0..C(n-1). The check uses contains, so "C1" also matches inside "C12".
        while (count > 0) {
            for (int i = 0; i < equations.length; i++) {
                if (equations[i].contains(coefficientNames[count - 1])) return count;
            }
            count--;
        }
        return count;
    }

    /**
     * Метод, в котором происходит вычисление Jacobi, МНК и формирование B
     *
     * @param equations Уравнения
     * @param initial   Текущее приближение
     * @return Возвращает поправку к значениям переменных B
     */
    private static double[] jacobiMnk(String[] equations, double[] initial) {
        double[] residuals = new double[equations.length];
        double[][] jacobian = new double[equations.length][initial.length];
        Parser parser = new Parser();
        Variable[] variables = new Variable[initial.length];

        for (int i = 0; i < variables.length; i++) {
            variables[i] = new Variable("C" + i);
            parser.add(variables[i]);
        }

        absoluteErr = 0;
        relativeErr = 0;
        values = new double[Cn.length];
        for (int i = 0; i < equations.length; i++) {
            ExpressionInput input = new ExpressionInput(equations[i], parser);
            ExpressionFunction func = new ExpressionFunction("f", variables, input.getExpression());
            residuals[i] = func.getVal(initial);
            absoluteErr += Math.abs(residuals[i]);
            // Residual plus observed gives the model value at this row.
            values[i] = residuals[i] + Cn[i];
            // An observed value of zero makes this term infinite or NaN.
            relativeErr += Math.abs(residuals[i] / Cn[i]);
            for (int j = 0; j < variables.length; j++) {
                Function derivative = func.derivative(variables[j]);
                jacobian[i][j] = derivative.getVal(initial);
            }
        }
        absoluteErr /= equations.length;
        relativeErr /= equations.length;
        // матрица Якоби
        Matrix jacobianMatrix = new Matrix(jacobian);
        SingularValueDecomposition svd = jacobianMatrix.svd();
        // правая часть: невязки с обратным знаком
        Matrix rhs = new Matrix(residuals.length, 1);

        for (int i = 0; i < residuals.length; i++) {
            rhs.set(i, 0, -residuals[i]);
        }
        // The pseudo-inverse V·S⁻¹·Uᵀ applied to the negated residuals gives the least-squares
        // Gauss–Newton step. Jama's SVD expects at least as many equations as coefficients. A zero
        // singular value makes inverse() fail.
        Matrix correction = svd.getV().times(svd.getS().inverse()).times(svd.getU().transpose()).times(rhs);
        conditionNumber = jacobianMatrix.cond();
        return correction.getColumnPackedCopy();
    }

    /**
     * Возвращает максимум по модулю для массива
     *
     * @param vector массив
     * @return Максимальное по модулю число из массива
     */
    private static double maxabs(double[] vector) {
        // The vector must be non-empty, because element 0 is read first.
        double max = Math.abs(vector[0]);
        for (int i = 0; i < vector.length; i++) {
            if (Math.abs(vector[i]) > max) max = Math.abs(vector[i]);
        }
        return max;
    }

    /**
     * Метод оцифисывающий начальне значение для решения методом Ньютона
     *
     * @param equations Входные уравнения
     * @return Возвращает новое значение переменной B
     */
    protected static double[] newton(String[] equations) {
        step = 0;
        int count = 0;
        int num = parse(equations);
        double[] delta = new double[num];
        double[] current = new double[num];
        for (int i = 0; i < num; i++) {
            // Every coefficient starts at 1.
            current[i] = 1;
        }
        do {
            delta = jacobiMnk(equations, current);
            if (delta == null) return null;
            for (int i = 0; i < delta.length; i++) {
                current[i] += delta[i];
            }
            count++;
            step = count;
        } while (maxabs(delta) > eps && count < maxIteration);
        // This repeats the evaluation at the final coefficients. Without it, values, the errors
        // and conditionNumber would describe the point before the last step.
        jacobiMnk(equations, current);
        // eps is overwritten here, so a later solve call starts with this value as its tolerance
        // unless eps is reset.
        eps = maxabs(delta);
        return current;
    }

    /**
     * Основной метод для решения. Он происходит предобработку данных под решение
     *
     * @param expression Формула из которой строиться общий вид ее определения
     * @param data Данные из которых которе формируется определенный вид формулы
     *
     * @return Возвращает значение переменной B (можно сказать коэффициенты в порядке возрастания
     */
    public static double[] solve(String expression,String[][] data){
        return newton(dataPreporation(expression,data));
    }

    /**
     * Основной метод для решения. Он происходит предобработку данных под решение
     *
     * @param expression Формула из которой строиться общий вид ее определения
     * @param data Данные из которых которе формируется определенный вид формулы
     * @param nstr Номер опорной строки таблицы
     *
     * @return Возвращает значение переменной B (можно сказать коэффициенты в порядке возрастания
     */
    public static double[] solve(String expression,String[][] data,int nstr){
        return newton(dataPreporation(expression,data,nstr));
    }
}
