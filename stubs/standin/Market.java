/*
 * Part of the stand-in server for the app's own servers (see StandInServer): its small market.
 * A handful of stocks, a trading calendar (weekends and a few fixed holidays closed) and, for each
 * stock, a price history generated from a fixed seed, so that every answer of the server is
 * computed from these numbers and is the same on every run for the same day.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class Market {
    public static final TimeZone TAIPEI = TimeZone.getTimeZone("Asia/Taipei");
    /** code, name, category (a category with 櫃 is over the counter), first price. */
    static final String[][] STOCKS = {
            {"1101", "台泥", "水泥工業", "38"},
            {"2330", "台積電", "半導體業", "560"},
            {"2317", "鴻海", "其他電子業", "105"},
            {"2412", "中華電", "通信網路業", "122"},
            {"2882", "國泰金", "金融保險業", "45"},
            {"0050", "元大台灣50", "ETF", "130"},
            {"6488", "環球晶", "上櫃半導體業", "420"},
            {"5483", "中美晶", "上櫃半導體業", "150"},
            {"8069", "元太", "上櫃光電業", "95"},
    };
    /** Closed every year on these days, besides weekends. */
    static final String[] HOLIDAYS = {"0101", "0228", "0404", "0501", "1010"};
    static final int FIRST_YEAR = 2024;
    /** 5-minute bars of a session, 09:00 to 13:30. */
    static final int BARS = 54;

    public static class Stock {
        public final String code, name, category;
        final double firstPrice;
        public final List<Bar> days = new ArrayList<Bar>();

        Stock(String[] row) {
            code = row[0];
            name = row[1];
            category = row[2];
            firstPrice = Double.parseDouble(row[3]);
        }

        public boolean otc() {
            return category.contains("櫃");
        }
    }

    /** One bar; the flows and balances are set on day bars only. */
    public static class Bar implements Cloneable {
        public Calendar time;
        public double open, high, low, close;
        public long share;
        public long fund1, fund2, fund3, ss1, ss2, ss3;
        public double major;

        Bar copy() {
            try {
                return (Bar) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public final List<Stock> stocks = new ArrayList<Stock>();
    /** Trading days from FIRST_YEAR up to the last one that has opened. */
    public final List<Calendar> days = new ArrayList<Calendar>();

    public Market() {
        Calendar day = Calendar.getInstance(TAIPEI);
        day.clear();
        day.set(FIRST_YEAR, Calendar.JANUARY, 1);
        // Today counts once its session has opened.
        Calendar last = today();
        if (now().get(Calendar.HOUR_OF_DAY) < 9) {
            last.add(Calendar.DATE, -1);
        }
        while (!day.after(last)) {
            if (isTradingDay(day)) {
                days.add((Calendar) day.clone());
            }
            day.add(Calendar.DATE, 1);
        }
        for (String[] row : STOCKS) {
            Stock s = new Stock(row);
            Random r = new Random(s.code.hashCode());
            double close = s.firstPrice;
            long ss1 = 2000 + r.nextInt(3000), ss2 = 5000 + r.nextInt(5000), ss3 = 8000 + r.nextInt(8000);
            double major = 40 + r.nextInt(30);
            for (Calendar d : days) {
                Bar b = new Bar();
                b.time = d;
                b.open = tick(close * (1 + r.nextGaussian() * 0.005));
                b.close = tick(close * (1 + r.nextGaussian() * 0.015));
                b.high = tick(Math.max(b.open, b.close) * (1 + Math.abs(r.nextGaussian()) * 0.006));
                b.low = tick(Math.min(b.open, b.close) * (1 - Math.abs(r.nextGaussian()) * 0.006));
                b.share = 2000 + r.nextInt(20000);
                b.fund1 = (long) (r.nextGaussian() * b.share * 0.15);
                b.fund2 = (long) (r.nextGaussian() * b.share * 0.04);
                b.fund3 = (long) (r.nextGaussian() * b.share * 0.05);
                ss1 = Math.max(0, ss1 + (long) (r.nextGaussian() * 150));
                ss2 = Math.max(0, ss2 + (long) (r.nextGaussian() * 300));
                ss3 = Math.max(0, ss3 + (long) (r.nextGaussian() * 400));
                b.ss1 = ss1;
                b.ss2 = ss2;
                b.ss3 = ss3;
                major = Math.min(90, Math.max(10, major + r.nextGaussian() * 0.4));
                b.major = Math.round(major * 100) / 100.0;
                s.days.add(b);
                close = b.close;
            }
            stocks.add(s);
        }
    }

    /** Prices move in steps of 0.05 below 100 and 0.5 above. */
    static double tick(double price) {
        double step = price < 100 ? 0.05 : 0.5;
        return Math.round(Math.round(price / step) * step * 100) / 100.0;
    }

    public static Calendar now() {
        return Calendar.getInstance(TAIPEI);
    }

    public static Calendar today() {
        Calendar c = now();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static boolean isTradingDay(Calendar day) {
        int dow = day.get(Calendar.DAY_OF_WEEK);
        String md = String.format("%02d%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY && !java.util.Arrays.asList(HOLIDAYS).contains(md);
    }

    public Stock stock(String code) {
        for (Stock s : stocks) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }

    /** Index in days of the given date (yyyyMMdd), -1 when the market was closed. */
    public int dayIndex(String ymd) {
        for (int i = 0; i < days.size(); i++) {
            if (ymd(days.get(i)).equals(ymd)) {
                return i;
            }
        }
        return -1;
    }

    public static String ymd(Calendar c) {
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Minutes since 09:00 of the session now: 0 before the open, 270 after the close. */
    public static int sessionMinute() {
        Calendar n = now();
        if (!isTradingDay(n)) {
            return 270;
        }
        int m = n.get(Calendar.HOUR_OF_DAY) * 60 + n.get(Calendar.MINUTE) - 9 * 60;
        return Math.max(0, Math.min(270, m));
    }

    /** The 5-minute bars of trading day i, a path from the day's open to its close that reaches its high and low. */
    public List<Bar> minuteBars(Stock s, int day) {
        Bar d = s.days.get(day);
        Random r = new Random(s.code.hashCode() * 31L + day);
        List<Bar> bars = new ArrayList<Bar>();
        double price = d.open;
        int top = r.nextInt(BARS), bottom = r.nextInt(BARS);
        for (int i = 0; i < BARS; i++) {
            Bar b = new Bar();
            b.time = (Calendar) d.time.clone();
            b.time.set(Calendar.HOUR_OF_DAY, 9 + (i * 5) / 60);
            b.time.set(Calendar.MINUTE, (i * 5) % 60);
            b.open = price;
            // Drifts towards the close so that the last bar ends on it.
            double target = price + (d.close - price) / (BARS - i);
            b.close = i == BARS - 1 ? d.close : tick(target + r.nextGaussian() * d.close * 0.002);
            b.close = Math.min(d.high, Math.max(d.low, b.close));
            b.high = Math.min(d.high, Math.max(b.open, b.close) + tick(d.close * 0.001));
            b.low = Math.max(d.low, Math.min(b.open, b.close) - tick(d.close * 0.001));
            b.high = i == top ? d.high : b.high;
            b.low = i == bottom ? d.low : b.low;
            b.share = d.share / BARS + r.nextInt((int) (d.share / BARS) + 1);
            bars.add(b);
            price = b.close;
        }
        return bars;
    }

    /** Bars of n bars each (field 0), or of whole months (MONTH) or weeks (WEEK_OF_YEAR) of day bars. */
    public static List<Bar> group(List<Bar> bars, int field, int n) {
        List<Bar> out = new ArrayList<Bar>();
        Map<String, Bar> byKey = new HashMap<String, Bar>();
        for (int i = 0; i < bars.size(); i++) {
            Bar b = bars.get(i);
            String key;
            if (field == 0) {
                key = String.valueOf(i / n);
            } else if (field == Calendar.MONTH) {
                key = b.time.get(Calendar.YEAR) + "-" + b.time.get(Calendar.MONTH);
            } else {
                Calendar monday = (Calendar) b.time.clone();
                monday.add(Calendar.DATE, Calendar.MONDAY - b.time.get(Calendar.DAY_OF_WEEK));
                key = ymd(monday);
            }
            Bar g = byKey.get(key);
            if (g == null) {
                g = new Bar();
                g.time = b.time;
                g.open = b.open;
                g.high = b.high;
                g.low = b.low;
                g.major = b.major;
                byKey.put(key, g);
                out.add(g);
            }
            g.high = Math.max(g.high, b.high);
            g.low = Math.min(g.low, b.low);
            g.close = b.close;
            g.share += b.share;
            g.fund1 += b.fund1;
            g.fund2 += b.fund2;
            g.fund3 += b.fund3;
            g.ss1 = b.ss1;
            g.ss2 = b.ss2;
            g.ss3 = b.ss3;
        }
        return out;
    }

    /** Price of a stock now: the close of the current 5-minute bar of the last trading day. */
    public Bar quote(Stock s) {
        int last = days.size() - 1;
        boolean today = ymd(days.get(last)).equals(ymd(today()));
        List<Bar> bars = minuteBars(s, last);
        int minute = today ? sessionMinute() : 270;
        return bars.get(Math.min(BARS - 1, minute / 5));
    }

    /** Trading day i as traded by now: the last one has its open and the running high, low and close. */
    public Bar traded(Stock s, int day) {
        if (day < days.size() - 1) {
            return s.days.get(day);
        }
        Bar now = quote(s), t = s.days.get(day).copy();
        t.high = t.low = t.open;
        for (Bar b : minuteBars(s, day)) {
            if (!b.time.after(now.time)) {
                t.high = Math.max(t.high, b.high);
                t.low = Math.min(t.low, b.low);
            }
        }
        t.close = now.close;
        return t;
    }

    /** When the data served were traded: now during today's session, else the last session's close. */
    public Calendar dataTime() {
        Calendar t = (Calendar) days.get(days.size() - 1).clone();
        t.add(Calendar.MINUTE, 9 * 60 + (ymd(t).equals(ymd(today())) ? sessionMinute() : 270));
        return t;
    }

    public double previousClose(Stock s, int day) {
        return day > 0 ? s.days.get(day - 1).close : s.days.get(day).open;
    }
}
