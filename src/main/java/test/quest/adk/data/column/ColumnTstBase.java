/*
 * Shared base for column tests. Subclasses state the data type they expect and fill the protected
 * column field. The helpers then round-trip that column through store and readColumn, or check its
 * type, name, size and timestamp in one call.
 */
package test.quest.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public abstract class ColumnTstBase extends MockBaseClass {

    public abstract DataType getDataType();

    /**
     * Set by each subclass before its tests and replaced by some tests; the helpers act on
     * whatever column holds at call time.
     */
    protected Column column;

    /**
     * Writes column to an in-memory byte stream, reads it back through AbstractColumn.readColumn,
     * and asserts the copy is a distinct object with equal name, type, size and per-row getValue;
     * the copy is returned for further checks such as isNull.
     */
    protected Column writeAndReadColumn() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputter dos = new DataOutputter(outputStream);
        column.store(dos);

        ByteArrayInputStream inputStream =
            new ByteArrayInputStream(outputStream.toByteArray());
        Column columnRead =
            AbstractColumn.readColumn(new DataInputter(inputStream));

        assertEquals("Wrong column name returned by readColumn",
                     column.getName(), columnRead.getName());
        assertEquals("Wrong column data type returned by readColumn",
                     column.getDataType(), columnRead.getDataType());
        assertNotSame("Wrong column returned by readColumn", column,
                      columnRead);

        assertEquals("Wrong column size returned by readColumn",
                     column.size(), columnRead.size());
        for(int row = 0; row < column.size(); row++) {
            assertEquals("Wrong column value returned by readColumn for row " + row, column.getValue(row),
                         columnRead.getValue(row));
        }

        return columnRead;
    }

    /**
     * The expected type comes from the subclass's getDataType, so one helper serves every column
     * type.
     */
    protected final void checkDetails(String name, int columnSize,
                                      long timeStamp) {
        assertEquals("Wrong column type", getDataType(),
                     column.getDataType());
        assertEquals("Wrong column name", name, column.getName());
        assertEquals("Wrong column size", columnSize, column.size());
        assertEquals("Wrong column timestamp", timeStamp,
                     column.getTimeStamp());
    }

    @Test
    public void dummyTest() {
    }

}
