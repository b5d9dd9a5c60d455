/*
 * Checks the ABS, NEG and NOT constants of UnaryOperator on double inputs and the data type each
 * one produces.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.expression.jython.UnaryOperator;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class UnaryOperatorTest extends MockBaseClass {

    @Test
    public void testOperate() {

        // Each result is compared with a tolerance of 0.0001; ABS and NEG are tried at 1, 0 and
        // -1.
        assertEquals("Wrong result;", 1.0, UnaryOperator.ABS.operate(1.0), 0.0001);
        assertEquals("Wrong result;", 0.0, UnaryOperator.ABS.operate(0.0), 0.0001);
        assertEquals("Wrong result;", 1.0, UnaryOperator.ABS.operate(-1.0), 0.0001);

        assertEquals("Wrong result;", -1.0, UnaryOperator.NEG.operate(1.0), 0.0001);
        assertEquals("Wrong result;", 0.0, UnaryOperator.NEG.operate(0.0), 0.0001);
        assertEquals("Wrong result;", 1.0, UnaryOperator.NEG.operate(-1.0), 0.0001);

        // NOT maps a nonzero input to 0.0 and zero to 1.0.
        assertEquals("Wrong result;", 0.0, UnaryOperator.NOT.operate(1.0), 0.0001);
        assertEquals("Wrong result;", 1.0, UnaryOperator.NOT.operate(0.0), 0.0001);
        // NOT of -1.0 gives 0.0, so any nonzero input counts as true, not only positive ones.
        assertEquals("Wrong result;", 0.0, UnaryOperator.NOT.operate(-1.0), 0.0001);
    }

    @Test
    public void testGetResultantDataType() {

        assertEquals("Wrong data type;", DataType.DOUBLE, UnaryOperator.ABS.getResultantDataType(DataType.DOUBLE));
        assertEquals("Wrong data type;", DataType.DOUBLE, UnaryOperator.NEG.getResultantDataType(DataType.DOUBLE));
        // NOT yields BOOLEAN from a DOUBLE input, while ABS and NEG keep DOUBLE.
        assertEquals("Wrong data type;", DataType.BOOLEAN, UnaryOperator.NOT.getResultantDataType(DataType.DOUBLE));
    }
}
