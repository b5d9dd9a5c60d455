/*
 * Unit tests for the BinaryOperator constants: one checks the data type each operator reports for
 * a DOUBLE operand, the other checks operate results against small worked pairs. Neither test
 * depends on the other, and assertEquals is called unqualified with no static import, so it comes
 * from MockBaseClass's hierarchy.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.expression.jython.BinaryOperator;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class BinaryOperatorTest extends MockBaseClass {

   @Test
   public void testGetResultantDataType() {
      // A single DOUBLE input is fed to every operator, so this separates the arithmetic group,
      // which keeps DOUBLE, from the comparison and logical group, which reports BOOLEAN.
      DataType dataType = DataType.DOUBLE;
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.ADD.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.SUBTRACT.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.RSUBTRACT.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.DIVIDE.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.RDIVIDE.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.MULTIPLY.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.MOD.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.RMOD.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.POW.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.DOUBLE, BinaryOperator.RPOW.getResultantDataType(dataType));
      // Comparison and logical operators report BOOLEAN here, yet testOperate below still reads
      // their results as the numbers 1.0 and 0.0.
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.GT.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.GE.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.LT.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.LE.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.NE.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.EQ.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.AND.getResultantDataType(dataType));
      assertEquals("Wrong data type;", DataType.BOOLEAN, BinaryOperator.OR.getResultantDataType(dataType));
   }

   @Test
   public void testOperate() {
      // Every result is compared with a tolerance of 0.0001, so tiny floating-point error in a
      // case such as POW does not fail the test.
      assertEquals("Wrong result;", 3.0, BinaryOperator.ADD.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", -1.0, BinaryOperator.SUBTRACT.operate(1.0, 2.0), 0.0001);
      // The R-prefixed operators take their operands the other way round, so RSUBTRACT(1.0, 2.0)
      // expects 2.0 - 1.0 = 1.0 instead of -1.0.
      assertEquals("Wrong result;", 1.0, BinaryOperator.RSUBTRACT.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.5, BinaryOperator.DIVIDE.operate(1.0, 2.0), 0.0001);
      // Division by zero is expected to give 0.0, not infinity or an exception.
      assertEquals("Wrong result;", 0.0, BinaryOperator.DIVIDE.operate(1.0, 0.0), 0.0001);
      // RDIVIDE(1.0, 2.0) expects 2.0 / 1.0 = 2.0.
      assertEquals("Wrong result;", 2.0, BinaryOperator.RDIVIDE.operate(1.0, 2.0), 0.0001);
      // RDIVIDE(0.0, 2.0) divides 2.0 by 0.0, so this checks the same zero-divisor rule in reverse
      // order.
      assertEquals("Wrong result;", 0.0, BinaryOperator.RDIVIDE.operate(0.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 2.0, BinaryOperator.MULTIPLY.operate(1.0, 2.0), 0.0001);
      // MOD(11.0, 2.0) expects 11 mod 2 = 1.0, and RMOD(3.0, 11.0) swaps the operands to expect 11
      // mod 3 = 2.0.
      assertEquals("Wrong result;", 1.0, BinaryOperator.MOD.operate(11.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 2.0, BinaryOperator.RMOD.operate(3.0, 11.0), 0.0001);
      // POW(2.0, 3.0) expects 2^3 = 8.0, and RPOW(4.0, 2.0) expects 2^4 = 16.0.
      assertEquals("Wrong result;", 8.0, BinaryOperator.POW.operate(2.0, 3.0), 0.0001);
      assertEquals("Wrong result;", 16.0, BinaryOperator.RPOW.operate(4.0, 2.0), 0.0001);

      // Each comparison is tried below, at and above 2.0, so the equal pair shows whether it is
      // strict: GT(2.0, 2.0) expects 0.0 while GE(2.0, 2.0) expects 1.0.
      assertEquals("Wrong result;", 0.0, BinaryOperator.GT.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.GT.operate(2.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.GT.operate(3.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.GE.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.GE.operate(2.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.GE.operate(3.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.LT.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.LT.operate(2.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.LT.operate(3.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.LE.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.LE.operate(2.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.LE.operate(3.0, 2.0), 0.0001);

      // NE and EQ also report 1.0 for true and 0.0 for false, with the equal pair as the case that
      // flips them.
      assertEquals("Wrong result;", 1.0, BinaryOperator.NE.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.NE.operate(2.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.NE.operate(3.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.EQ.operate(1.0, 2.0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.EQ.operate(1.0, 1.0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.EQ.operate(3.0, 1.0), 0.0001);

      // AND and OR get the int literals 1 and 0, and all four input pairs are listed, so each
      // block covers the full truth table.
      assertEquals("Wrong result;", 1.0, BinaryOperator.AND.operate(1, 1), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.AND.operate(1, 0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.AND.operate(0, 1), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.AND.operate(0, 0), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.OR.operate(1, 1), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.OR.operate(0, 1), 0.0001);
      assertEquals("Wrong result;", 1.0, BinaryOperator.OR.operate(1, 0), 0.0001);
      assertEquals("Wrong result;", 0.0, BinaryOperator.OR.operate(0, 0), 0.0001);
   }

}
