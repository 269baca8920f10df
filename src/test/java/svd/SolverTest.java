package svd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Проверки решения по МНК: по таблице и в разностях от опорной строки.
 * Вызовы Solver.solve требуют X-дисплея (xvfb-run).
 */
public class SolverTest {
    /**
     * Прямая через точки x=1..4: МНК дает C0=2.15, C1=2.94
     */
    private static final String[][] LINE = {{"x", "y"}, {"1", "5.1"}, {"2", "7.9"}, {"3", "11.2"}, {"4", "13.8"}};
    /**
     * Имя столбца x1 - начало имени x10: y = 2*x1 + 3*x10
     */
    private static final String[][] NUMBERED = {{"x1", "x10", "y"}, {"1", "0", "2"}, {"0", "1", "3"}, {"1", "1", "5"}, {"2", "1", "7"}};

    /**
     * Подбор прямой по таблице; имя столбца, начало другого имени, заменяется только целиком
     */
    @Test
    public void fitsLineToTable() {
        Solver.eps = 1e-9;
        Solver.maxIteration = 10;
        double[] c = Solver.solve("C0+C1*x", LINE);
        assertArrayEquals(new double[]{2.15, 2.94}, c, 1e-9);
        assertArrayEquals(new double[]{5.09, 8.03, 10.97, 13.91}, Solver.values, 1e-9);
        assertArrayEquals(new double[]{5.1, 7.9, 11.2, 13.8}, Solver.Cn, 1e-12);
        assertEquals(0.12, Solver.absoluteErr, 1e-9);
        assertEquals("C0*(1)+C1*(0)-(2)", Solver.dataPreporation("C0*x1+C1*x10", NUMBERED)[0]);
        Solver.eps = 1e-9;
        assertArrayEquals(new double[]{2, 3}, Solver.solve("C0*x1+C1*x10", NUMBERED), 1e-9);
    }

    /**
     * Подбор в разностях от опорной строки; формула, начинающаяся с имени столбца, дает те же коэффициенты;
     * имя столбца, начало другого имени, заменяется только целиком
     */
    @Test
    public void fitsInDifferencesFromReferenceRow() {
        Solver.eps = 1e-9;
        Solver.maxIteration = 10;
        assertArrayEquals(new double[]{2.94, -0.01}, Solver.solve("C1+C0*x", LINE, 1), 1e-9);
        Solver.eps = 1e-9;
        assertArrayEquals(new double[]{2.94, -0.01}, Solver.solve("x*C0+C1", LINE, 1), 1e-9);
        assertEquals("C0*((0)-(1))+C1*((1)-(0))-((3)-(2))", Solver.dataPreporation("C0*x1+C1*x10", NUMBERED, 1)[1]);
        Solver.eps = 1e-9;
        assertArrayEquals(new double[]{2, 3}, Solver.solve("C0*x1+C1*x10", NUMBERED, 1), 1e-9);
    }

    /**
     * Нелинейная формула сходится за несколько шагов Гаусса-Ньютона
     */
    @Test
    public void iteratesNonlinearFormulaUntilEps() {
        String[][] table = {{"t", "y"}, {"0", "2"}, {"1", "3.2974425414"}, {"2", "5.4365636569"}, {"3", "8.9633781407"}};
        Solver.eps = 1e-9;
        Solver.maxIteration = 50;
        assertArrayEquals(new double[]{2, 0.5}, Solver.solve("C0*exp(C1*t)", table), 1e-6);
        assertTrue(Solver.step > 2 && Solver.step < 50);
        assertTrue(Solver.eps <= 1e-9);
    }

    /**
     * maxIteration прерывает шаги; eps после решения хранит последнюю поправку
     */
    @Test
    public void maxIterationStopsSteps() {
        Solver.eps = 1e-12;
        Solver.maxIteration = 1;
        Solver.solve("C0+C1*x", LINE);
        assertEquals(1, Solver.step);
        assertEquals(1.94, Solver.eps, 1e-9);
    }

    /**
     * В опорной строке '/' перед именем столбца заменяется на '*', в остальных строках остается
     */
    @Test
    public void referenceRowTurnsDivisionIntoMultiplication() {
        String[] equations = Solver.dataPreporation("C0+C1/x", LINE, 2);
        assertEquals("C0+C1/((1)-(2))-((5.1)-(7.9))", equations[0]);
        assertEquals("C0+C1*((2)-(2))-((7.9)-(7.9))", equations[1]);
    }

    /**
     * Нечисловое наблюдаемое значение отвергается
     */
    @Test(expected = NumberFormatException.class)
    public void refusesNonNumericObservedValue() {
        Solver.solve("C0+C1*x", new String[][]{{"x", "y"}, {"1", "5.1"}, {"2", "abc"}});
    }
}
