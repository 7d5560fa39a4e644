package Belvono;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AzanThread extends Thread implements PlayerListener {
	private boolean running = true;
	private Nafahat app;
	private int hour = 1;
	private int minute = 1;
	private byte[] azanTimes;

	public AzanThread(Nafahat app) {
		this.app = app;
	}

	public final void run() {
		loadTodayTimes();

		int lastHour = hour;
		while (true) {
			try {
				TimeZone tz = ResourceLoader.getTimeZone();
				hour = Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY);
				minute = Calendar.getInstance(tz).get(Calendar.MINUTE);

				// Calendar fields are already in range, so these wraps never fire.
				if (minute >= 60) {
					minute -= 60;
					hour++;
				}
				if (hour >= 24) {
					hour -= 24;
				}

				// Each day record is checked at offsets 0, 6 and 12 for the hour and minute of
				// three alarms; a day with no record has none, and the loop still sleeps.
				if (Settings.alarmEnabled[0] && azanTimes != null
						&& (azanTimes[0] == hour && azanTimes[1] == minute))
					playAzan();
				
				if (Settings.alarmEnabled[1] && azanTimes != null
						&& (azanTimes[6] == hour && azanTimes[7] == minute))
					playAzan();
				
				if (Settings.alarmEnabled[2] && azanTimes != null
						&& (azanTimes[12] == hour && azanTimes[13] == minute))
					playAzan();
				
				// Checks run about a minute apart, so an exact minute can be missed if the loop
				// drifts.
				AzanThread.sleep(60000L);
				// Times are reloaded on each hour change, which also picks up a new day.
				if (lastHour != hour)
					loadTodayTimes();

				lastHour = hour;
			} catch (Exception ex) {
				// Any failure stops playback and the loop goes on.
				System.out.println("ThreadSound : " + ex.getMessage());
				app.soundPlayer.stop();
			}

			if (!running)
				break;
		}
	}

	private void playAzan() {
		app.soundPlayer.stop();
		if (app.soundPlayer.load("/other/azan.amr", "audio/amr")) {
			app.soundPlayer.player.addPlayerListener(this);
			app.soundPlayer.play();
			app.calendar.notifyAzan();
		}
	}

	private byte[] readAzanTimes(short index) {
		try {
			InputStream in = getClass().getResourceAsStream(
					"/mth.ci/" + Settings.cityIndex);
			if (in == null) {
				return null;
			}

			// 15 bytes per day
			long skipOffset = (short) (index - 1) * 5 * 3;
			DataInputStream data = new DataInputStream(in);
			data.readFully(new byte[(int) skipOffset]);

			byte[] record = new byte[15];
			// A file that ends before the record throws, and the record is then null.
			data.readFully(record);
			data.close();

			return record;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private void loadTodayTimes() {
		byte[] date = app.calendar.getDate(); // Get current date from calendar

		short dayIndex = ResourceLoader.getDayOfYear(date[0], date[1]); // Convert to day index

		azanTimes = readAzanTimes(dayIndex); // Load that day's azan schedule
	}

	public final void playerUpdate(Player player, String event, Object data) {
	}
}
