package expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import expression.eval.EvaluationException;

import org.junit.Test;

import java.util.List;

public class ExpressionEngineTest {

    public static class Screen {
        public static String brand = "none";
        public String name = "lobby";
        private final int width;

        public Screen(int width) {
            this.width = width;
        }

        public int area(int height) {
            return width * height;
        }
    }

    @Test
    public void evaluatesArithmeticMembersAndAssignmentsOverRegisteredObjects() throws Exception {
        ExpressionEngine engine = new ExpressionEngine();
        Screen screen = new Screen(1920);
        engine.register("screen", screen);

        assertEquals(-3, engine.evaluate("8 - 3 * 4 + 1"));
        assertEquals(3, engine.evaluate("7 / 2"));
        assertEquals(3.5, engine.evaluate("7.0 / 2"));
        assertEquals(1920L * 1080L, ((Number) engine.evaluate("screen.area(1080)")).longValue());
        assertEquals("lobby-1", engine.evaluate("screen.name + \"-\" + 1"));
        assertEquals(1L << 31, engine.evaluate("2147483647 + 1L"));

        engine.evaluate("screen.name = \"hall\"");
        assertEquals("hall", screen.name);
        engine.evaluate("expression.ExpressionEngineTest$Screen.brand = \"acme\"");
        assertEquals("acme", Screen.brand);

        assertEquals(42, engine.evaluate("answer = 6 * 7"));
        assertEquals(43, engine.evaluate("answer + 1"));
        Object made = engine.evaluate("new expression.ExpressionEngineTest$Screen(10).area(3)");
        assertEquals(30, made);
        assertTrue(((List<?>) engine.evaluate("screen.*m")).toString().contains("area"));
    }

    @Test
    public void memberOfNewObjectIsReadEvenWhenAVariableHasItsName() throws Exception {
        ExpressionEngine engine = new ExpressionEngine();
        engine.register("name", "variable");

        assertEquals("lobby", engine.evaluate("new expression.ExpressionEngineTest$Screen(10).name"));
    }

    @Test
    public void reportsBadExpressions() {
        ExpressionEngine engine = new ExpressionEngine();
        String[] bad = {"1 / 0", "no.such.Type", "1 +", "\"open", "x = ", "1 # 2"};
        for (String text : bad) {
            try {
                engine.evaluate(text);
                fail("accepted: " + text);
            } catch (EvaluationException expected) {
            }
        }
    }
}
