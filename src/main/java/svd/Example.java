package svd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Пример использования Solver: подбор коэффициентов формулы по таблице из текстового файла.
 * Запуск: Example формула файл [номер опорной строки]
 */
public class Example {
    /**
     * Читает таблицу из файла (первая строка - имена столбцов, ячейки разделены пробелами)
     *
     * @param path Путь к файлу
     * @return Таблица с данными
     */
    static String[][] readTable(String path) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) rows.add(line.trim().split("\\s+"));
        }
        return rows.toArray(new String[0][]);
    }

    /**
     * Решает задачу и печатает коэффициенты, сведения о решении и значения формулы по строкам
     *
     * @param args Формула, путь к таблице и, если нужно, номер опорной строки
     */
    public static void main(String[] args) throws Exception {
        String[][] table = readTable(args[1]);
        double[] result = args.length > 2
                ? Solver.solve(args[0], table, Integer.parseInt(args[2]))
                : Solver.solve(args[0], table);
        for (int i = 0; i < result.length; i++) {
            System.out.println("C" + i + "=" + result[i]);
        }
        System.out.println("step=" + Solver.step);
        System.out.println("eps=" + Solver.eps);
        System.out.println("conditionNumber=" + Solver.conditionNumber);
        System.out.println("absoluteErr=" + Solver.absoluteErr);
        System.out.println("relativeErr=" + Solver.relativeErr);
        for (int i = 0; i < Solver.values.length; i++) {
            System.out.println("values[" + i + "]=" + Solver.values[i]);
        }
    }
}
