/*
 * Names the three kinds of playback data and wraps a raw row of each kind in its matching RowData
 * wrapper.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.StateRow;

/**
 * Used to represent the three types of playback data.
 */
public enum PlaybackDataType
{
    ALARM, DATA, STATE;

    /**
     * The argument is cast to the row class for this constant, so a row of another kind throws
     * ClassCastException.
     */
    public RowData toRowData( final Object rowData )
    {
        switch ( this )
        {
            case ALARM:
                return new AlarmRowWrapper( (AlarmRow) rowData );
            case DATA:
                return new DataRowWrapper( (DataRow) rowData );
            case STATE:
                return new StateRowWrapper( (StateRow) rowData );
        }
        throw new IllegalArgumentException( "Unsupported type: " + this );
    }
}
