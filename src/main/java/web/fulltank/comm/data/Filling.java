/*
 * Converts fuel purchases to and from the bracketed text kept in the "fulltank" preferences, and
 * to CSV rows. The month list lives under key "Fillings" as "[month]" tokens, and each month's
 * records sit under "Fillings" followed by that month number. FillingStore calls the load and save
 * pairs, while exportCsv reads back through AppData's store. Unparsable numbers fall back to zero,
 * and records that fail isValid are skipped when a month is parsed.
 */
package web.fulltank.comm.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

/**
 * One fuel purchase. Each month's records are stored in the "fulltank" preferences as a run of
 * "{[time][note][cents][saving][odometer][total][liters]}" entries.
 */
public class Filling {
    public long timeMillis;
    public String note;
    public int priceCents;
    /**
     * Boxed Doubles that the public constructor leaves null, so they must be set before toString,
     * isValid or the store's totals use them.
     */
    public Double saving, total, liters;
    public int odometer;

    public Filling() {
    }

    /**
     * Splits one record body: '[' starts a field, ']' moves to the next of seven slots, and any
     * other character is appended. The order is time, note, cents, saving, odometer, total,
     * liters, as toString writes them, so a note containing a bracket shifts every field after it.
     */
    private Filling(String serialized) {
        String[] token = new String[7];

        for (int ii = 0, jj = 0; ii < serialized.length(); ii++) {
            if (serialized.charAt(ii) == '[')
                token[jj] = "";
            else if (serialized.charAt(ii) == ']')
                jj++;
            else
                token[jj] += serialized.charAt(ii);
        }

        // Each numeric field falls back to zero when its text does not parse.
        try {
            this.timeMillis = Long.valueOf(token[0]);
        } catch (NumberFormatException ex) {
            this.timeMillis = 0;
        }

        this.note = token[1];

        try {
            this.priceCents = Integer.valueOf(token[2]);
        } catch (NumberFormatException ex) {
            this.priceCents = 0;
        }

        try {
            this.saving = Double.valueOf(token[3]);
        } catch (NumberFormatException ex) {
            this.saving = 0.0;
        }

        try {
            this.odometer = Integer.valueOf(token[4]);
        } catch (NumberFormatException ex) {
            this.odometer = 0;
        }

        try {
            this.total = Double.valueOf(token[5]);
        } catch (NumberFormatException ex) {
            this.total = 0.0;
        }

        try {
            this.liters = Double.valueOf(token[6]);
        } catch (NumberFormatException ex) {
            this.liters = 0.0;
        }
    }

    /**
     * Rejects a record whose year lies outside a fixed window or whose amounts exceed their caps:
     * over 2000 cents, a saving over 300, an odometer over 1000000, or a total or liters over
     * 1000. Only upper bounds are checked, so negative amounts pass. Calendar uses the device's
     * default time zone.
     */
    private boolean isValid() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);

        long day = date.get(Calendar.DAY_OF_MONTH);
        long month = date.get(Calendar.MONTH) + 1;
        long year = date.get(Calendar.YEAR);

        if (day < 1 || day > 31)
            return false;
        if (month < 1 || month > 12)
            return false;
        if (year < 2013 || year > 2050)
            return false;

        if (priceCents > 2000)
            return false;
        if (saving > 300)
            return false;
        if (odometer > 1000000)
            return false;
        if (total > 1000.0)
            return false;
        if (liters > 1000.0)
            return false;

        return true;
    }

    /**
     * Inverse of the private constructor; Doubles print in Java form, so 40 liters is written as
     * 40.0.
     */
    public String toString() {
        return "[" + timeMillis + "]" + "[" + note + "]" + "[" + priceCents + "]" + "[" + saving + "]" + "[" + odometer + "]" +
                "[" + total + "]" + "[" + liters + "]";
    }

    /**
     * Lines up with exportCsv's header: the empty fourth column matches its blank heading, and the
     * note is left out. Price is cents divided by 100, so 159 becomes 1.59.
     */
    public String toCsvRow() {
        double price = (double) priceCents / 100.0;

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);
        long year = date.get(Calendar.YEAR);
        long month = date.get(Calendar.MONTH) + 1;
        long day = date.get(Calendar.DAY_OF_MONTH);

        return year + "," + month + "," + day + ",," + saving + "," + price + "," + odometer + "," + total + "," + liters;
    }

    /**
     * Month key year*100+month: a March purchase gives year*100+3, a six-digit number for
     * four-digit years, which is the key FillingStore and the stored month list use.
     */
    public long getMonth() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);

        int month = date.get(Calendar.MONTH) + 1;
        int year = date.get(Calendar.YEAR);

        return year * 100 + month;
    }

    /**
     * An absent key reads as "", which parses to an empty list.
     */
    public static ArrayList<Filling> loadMonthFillings(Context context, long month) {
        SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);

        String key = "Fillings" + month;
        String ser = pref.getString(key, "");
        Log.i("ReadMonthFillings:", ser);

        return Filling.parseFillings(ser);
    }

    public static void saveMonthFillings(Context context, long month, ArrayList<Filling> list) {

        SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        String key = "Fillings" + month;
        String ser = Filling.serializeFillings(list);

        Log.i("WriteMonthFillings:", ser);

        edit.putString(key, ser);
        edit.commit();
    }

    /**
     * Parses "[m][m]..." tokens, each becoming a key mapped to itself. Unparsable tokens become 0
     * and, along with any value not strictly between 201300 and 205000, are dropped.
     */
    public static TreeMap<Long, Long> loadMonthList(Context context) {

        SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);

        String key = "Fillings";
        String ser = pref.getString(key, "");
        Log.i("ReadMonthsList:", ser);

        TreeMap<Long, Long> months = new TreeMap<Long, Long>();
        String token = "";

        for (int ii = 0; ii < ser.length(); ii++) {
            if (ser.charAt(ii) == ']') {
                long month = 0;
                try {
                    month = Integer.valueOf(token);
                } catch (NumberFormatException ex) {
                    month = 0;
                }

                if (month > 201300 && month < 205000) {
                    Log.i("ReadMonthsList:", "Month =" + month);
                    months.put(month, month);
                }

                token = "";
            } else if (ser.charAt(ii) == '[')
                token = "";
            else
                token += ser.charAt(ii);
        }

        return months;
    }

    /**
     * Writes months in ascending order as "[m]" tokens, the form loadMonthList reads.
     */
    public static void saveMonthList(Context context, TreeMap<Long, Long> months) {
        SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        String key = "Fillings";
        String ser = "";
        for (long month : months.values())
            ser += "[" + month + "]";

        Log.i("WriteMonthsList:", ser);

        edit.putString(key, ser);
        edit.commit();
    }

    /**
     * Braces delimit records, and each body goes to the private constructor. Invalid records are
     * only logged and left out; because saves rewrite a month from the in-memory list, they are
     * gone from storage after that month's next save.
     */
    private static ArrayList<Filling> parseFillings(String serialized) {
        ArrayList<Filling> fillings = new ArrayList<Filling>();
        String token = "";

        for (int ii = 0; ii < serialized.length(); ii++) {
            if (serialized.charAt(ii) == '}') {
                Filling filling = new Filling(token);
                if (filling.isValid()) {
                    Log.i("ParseMonthFillings:", filling.toString());
                    fillings.add(filling);
                } else
                    Log.i("ParseMonthFillings - Invalid:", token);

                token = "";
            } else if (serialized.charAt(ii) == '{')
                token = "";
            else
                token += serialized.charAt(ii);
        }

        return fillings;
    }

    private static String serializeFillings(ArrayList<Filling> fillings) {
        String rep = "";
        for (int ii = 0; ii < fillings.size(); ii++)
            rep += "{" + fillings.get(ii).toString() + "}";

        return rep + "";
    }

    /**
     * Rebuilds the whole CSV from AppData's FillingStore, which must already be loaded, with
     * months ascending and one row per record in list order.
     */
    public static String exportCsv() {
        String csv = "Year,Month, Day,,Saved,Price,Km,Total,Liters\n";
        ArrayList<Long> months = AppData.getInstance().fillings.getMonths();

        for (int ii = 0; ii < months.size(); ii++) {
            long month = months.get(ii);
            int count = AppData.getInstance().fillings.getFillingCount(month);

            if (count == 0)
                continue;

            for (int jj = 0; jj < count; jj++)
                csv += AppData.getInstance().fillings.getFilling(month, jj).toCsvRow() + "\n";
        }

        return csv;
    }
}
