/*
 * Part of the stand-in server (see StandInServer): the institutional summary (summary1.json) and
 * the stock picker's daily report, computed from Market.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Reports {
    static final int SUMMARY_DAYS = 60;

    /** One row per trading day, oldest first, over the last SUMMARY_DAYS days. */
    static JSONObject summary(Market market) throws Exception {
        JSONArray rows = new JSONArray();
        int last = market.days.size() - 1;
        int first = Math.max(1, last - SUMMARY_DAYS + 1);
        long tx[] = new long[3], op[] = new long[3];
        double prevIndex = index(market, first - 1);
        for (int day = first; day <= last; day++) {
            double f[] = new double[3], money = 0, ss2 = 0;
            for (Market.Stock s : market.stocks) {
                Market.Bar b = s.days.get(day);
                // net amounts in 億: 自營商, 投信, 外資
                f[0] += b.fund3 * b.close * 1000 / 1e8;
                f[1] += b.fund2 * b.close * 1000 / 1e8;
                f[2] += b.fund1 * b.close * 1000 / 1e8;
                money += b.share * b.close * 1000 / 1e8;
                ss2 += b.ss2;
            }
            double idx = index(market, day);
            JSONObject row = new JSONObject();
            Calendar c = market.days.get(day);
            String date = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            row.put("date", date).put("title", date + " 三大法人買賣超");
            String[] fk = {"f1", "f2", "f3"};
            for (int i = 0; i < 3; i++) {
                row.put(fk[i], String.format("%.2f", f[i]));
                long dtx = Math.round(f[i] * 20), dop = Math.round(f[i] * 55);
                tx[i] += dtx;
                op[i] += dop;
                row.put("tx" + (i + 1), String.valueOf(tx[i])).put("tx" + (i + 1) + "diff", String.format("%+d", dtx));
                row.put("op" + (i + 1), String.valueOf(op[i])).put("op" + (i + 1) + "diff", String.format("%+d", dop));
            }
            row.put("fs", String.format("%.2f", f[0] + f[1] + f[2]));
            row.put("txs", String.valueOf(tx[0] + tx[1] + tx[2])).put("txsdiff", String.format("%+d", Math.round((f[0] + f[1] + f[2]) * 20)));
            row.put("ops", String.valueOf(op[0] + op[1] + op[2])).put("opsdiff", String.format("%+d", Math.round((f[0] + f[1] + f[2]) * 55)));
            row.put("powindex", String.format("%.2f", idx)).put("powdiff", String.format("%+.2f", idx - prevIndex));
            row.put("powmoney", String.format("%.2f", money));
            double basis = (f[2] / 3);
            row.put("txindex", String.format("%.0f", idx + basis)).put("txdiff", String.format("%+.0f", idx + basis - prevIndex));
            row.put("ss2", String.format("%.2f", ss2 / 10000));
            rows.put(row);
            prevIndex = idx;
        }
        return new JSONObject().put("arrdata", rows);
    }

    /** A market index: the sum of closes, scaled to 17000 on the first day. */
    static double index(Market market, int day) {
        double now = 0, base = 0;
        for (Market.Stock s : market.stocks) {
            now += s.days.get(day).close;
            base += s.days.get(0).close;
        }
        return 17000 * now / base;
    }

    /** The newest date (yyyy-MM-dd) with a report: today's exists from 14:30 on. */
    static String latestReportDate(Market market) {
        for (int day = market.days.size() - 1; day >= 0; day--) {
            String date = dashed(market.days.get(day));
            if (ready(market, day)) {
                return date;
            }
        }
        return null;
    }

    static String dashed(Calendar c) {
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static boolean ready(Market market, int day) {
        Calendar now = Market.now();
        boolean today = Market.ymd(market.days.get(day)).equals(Market.ymd(now));
        return !today || now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 14 * 60 + 30;
    }

    /** A criterion: its name, its lock (null when open) and the rule on bars up to index i. */
    abstract static class Rule {
        final String name, lock;

        Rule(String name, String lock) {
            this.name = name;
            this.lock = lock;
        }

        abstract boolean holds(List<Market.Bar> bars, int i);
    }

    static double ma(List<Market.Bar> bars, int i, int n) {
        double sum = 0;
        for (int k = i - n + 1; k <= i; k++) {
            sum += bars.get(k).close;
        }
        return sum / n;
    }

    static final Rule[] MA_RULES = {
            new Rule("收盤站上5均線", null) {
                boolean holds(List<Market.Bar> b, int i) {
                    return b.get(i).close > ma(b, i, 5) && b.get(i - 1).close <= ma(b, i - 1, 5);
                }
            },
            new Rule("5均線突破20均線", null) {
                boolean holds(List<Market.Bar> b, int i) {
                    return ma(b, i, 5) > ma(b, i, 20) && ma(b, i - 1, 5) <= ma(b, i - 1, 20);
                }
            },
            new Rule("收盤跌破20均線", null) {
                boolean holds(List<Market.Bar> b, int i) {
                    return b.get(i).close < ma(b, i, 20) && b.get(i - 1).close >= ma(b, i - 1, 20);
                }
            },
    };
    static final Rule[] RULES = {
            new Rule("連續三期上漲", null) {
                boolean holds(List<Market.Bar> b, int i) {
                    return b.get(i).close > b.get(i - 1).close && b.get(i - 1).close > b.get(i - 2).close
                            && b.get(i - 2).close > b.get(i - 3).close;
                }
            },
            new Rule("量增價漲", null) {
                boolean holds(List<Market.Bar> b, int i) {
                    return b.get(i).share > b.get(i - 1).share && b.get(i).close > b.get(i - 1).close;
                }
            },
            new Rule("創20期新高", "high20") {
                boolean holds(List<Market.Bar> b, int i) {
                    for (int k = i - 19; k < i; k++) {
                        if (b.get(k).close >= b.get(i).close) {
                            return false;
                        }
                    }
                    return true;
                }
            },
            new Rule("外資連買三期", "foreign3") {
                boolean holds(List<Market.Bar> b, int i) {
                    return b.get(i).fund1 > 0 && b.get(i - 1).fund1 > 0 && b.get(i - 2).fund1 > 0;
                }
            },
    };

    static JSONObject row(Market market, Rule rule, int interval, int day) throws Exception {
        JSONArray detail = new JSONArray();
        for (Market.Stock s : market.stocks) {
            List<Market.Bar> bars = s.days.subList(0, day + 1);
            if (interval == Calendar.WEEK_OF_YEAR || interval == Calendar.MONTH) {
                bars = Market.group(bars, interval, 0);
            }
            int i = bars.size() - 1;
            if (i >= 21 && rule.holds(bars, i)) {
                detail.put(new JSONObject().put("code", s.code).put("cname", s.name));
            }
        }
        JSONObject row = new JSONObject().put("cname", rule.name).put("cc", detail.length()).put("detail", detail);
        if (rule.lock != null) {
            row.put("lock", rule.lock).put("lockdesc", rule.name);
        }
        return row;
    }

    static JSONArray rows(Market market, int interval, int day) throws Exception {
        JSONArray group = new JSONArray();
        for (Rule r : MA_RULES) {
            group.put(row(market, r, interval, day));
        }
        JSONArray rows = new JSONArray().put(new JSONObject().put("group", 1).put("cname", "均線訊號").put("data", group));
        for (Rule r : RULES) {
            rows.put(row(market, r, interval, day));
        }
        return rows;
    }

    /** The picker's report for a date (yyyy-MM-dd); null when the market did not open or it isn't ready. */
    static JSONObject report(Market market, String date) throws Exception {
        int day = market.dayIndex(date.replace("-", ""));
        if (day < 0 || !ready(market, day)) {
            return null;
        }
        JSONObject report = new JSONObject().put("date", date)
                .put("data", rows(market, 0, day))
                .put("dataw", rows(market, Calendar.WEEK_OF_YEAR, day))
                .put("datam", rows(market, Calendar.MONTH, day));
        return report.put("uid", date + "-" + report.toString().hashCode());
    }
}
