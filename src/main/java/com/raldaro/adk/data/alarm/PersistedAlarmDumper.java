/*
 * Prints to standard output the alarms persisted for one named element in a given directory.
 * dumpAlarms finds the file through toAlarmsFileName, reads a leading int count and then that many
 * Alarm records, sorts them, and prints each record as formatted by toString. toDate renders every
 * timestamp, and main passes its two command-line arguments to dumpAlarms.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.util.BooleanUtils;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.io.DataInputter;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PersistedAlarmDumper
{
	private String toAlarmsFileName(String meName)
	{
		// The element name is converted to a file-safe form before the ".alarms" suffix is
		// appended.
		return FileUtils.convertToSafeFileName(meName, true) + ".alarms";
	}

	public void dumpAlarms(String persistedAlarmsDir, String meName) throws IOException
	{
		File file = new File(persistedAlarmsDir, toAlarmsFileName(meName));
		if (file.exists())
		{
			System.out.println();
			System.out.println("Modified at " + toDate(file.lastModified()));
			System.out.println();

			FileInputStream fis = new FileInputStream(file);
			DataInputter di = new DataInputter(fis);
			// The leading int is the record count; if the file holds fewer records, a read fails
			// with EOFException.
			int len = di.readInt();
			
			List<Alarm> alarms = new ArrayList<Alarm>();
			for (int i = 0; i < len; i++)
			{
				try
				{
					Alarm alarm = new Alarm();
					alarm.read(di);
					alarms.add(alarm);
				}
				catch (EOFException e)
				{
					System.out.println("Unexpected EOF in file " + file);
					throw e;
				}
				catch (IOException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					throw new IOException(e);
				}
			}
			
			// A failure while closing is ignored because the records are already in memory.
			try { fis.close(); } catch (Exception e) { }
			
			// Orders by acknowledged flag first, then by severity, then by last-raised time.
			Collections.sort(alarms, new Comparator<Alarm>()
			{
				public int compare(Alarm alarm1, Alarm alarm2)
				{
					int n = BooleanUtils.compare(alarm1.isAcknowledged(), alarm2.isAcknowledged());
					if (n != 0) return n;
					
					n = alarm1.getSeverity().compareTo(alarm2.getSeverity());
					if (n != 0) return n;
					
					return NumberUtils.compare(alarm1.getTimeLastRaised(), alarm2.getTimeLastRaised());
				}
				
			});
			
			for (Alarm alarm : alarms)
			{
				System.out.println(toString(alarm));
			}
		}
		else
		{
			System.out.println("No alarms in " + persistedAlarmsDir + " for " + meName);
		}
		

	}

	public String toString(Alarm alarm)
	{
		alarm.getTestAccessor();
		return "Alarm \n\t seq    =" + alarm.getSequenceNumber() + "\n\t sev    =" + alarm.getSeverity() + "\n\t key    =" + alarm.getKeyPair()
				+ "\n\t errCode=" + alarm.getErrorCode() + "\n\t errText=" + alarm.getErrorText() + "\n\t type   =" + alarm.getAlarmType()
				+ "\n\t first  =" + toDate(alarm.getTimeFirstRaised())
				+ "\n\t last   =" + toDate(alarm.getTimeLastRaised())
				+ "\n\t cleared=" + toDate(alarm.getTimeConditionCleared())
				+ "\n\t acked  =" + alarm.isAcknowledged()
				+ "\n\t ack @  =" + toDate(alarm.getTimeAcknowledged())
				+ "\n\t ack by =" + alarm.getAcknowledgedBy()
				+ "\n\t ack com=" + alarm.getAcknowledgedComment()
				+ "\n\n";
	}

	private String toDate(long millis)
	{
		// A zero timestamp prints as empty text instead of the 1970 epoch date.
		if (millis == 0) return "";
		return new Date(millis).toString();
	}

	public static void main(String[] args)
	{
		PersistedAlarmDumper d = new PersistedAlarmDumper();
		try
		{
			// The first argument is the directory and the second is the element name; with fewer
			// than two arguments this line throws an uncaught ArrayIndexOutOfBoundsException.
			d.dumpAlarms(args[0], args[1]);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
