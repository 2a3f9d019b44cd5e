/*
 * Sequential text scanner over one string: GoBeginPoint places the cursor one character past the
 * start of a marker. Each GetNext then returns the text between the next fr and rr delimiters from
 * the cursor and moves past rr, or returns notFoundStr and leaves the cursor unchanged.
 */
package com.ralleZa.twstock;

public class mizstr {
    public Integer cur = 0;
    public String str, fr, rr;
    public String notFoundStr = "mizN/A";

    public mizstr(String instr) {
        str = instr;
    }

    public Boolean GoBeginPoint(String bp) {
        int tf = str.indexOf(bp);
        if (tf < 0) {
            return false;
        } else {
            cur = tf + 1;
            return true;
        }
    }

    public String GetNext() {
        int sp, ep;
        String g;
        sp = str.indexOf(fr, cur);
        if (sp < 0 && fr.length() > 0) {
            g = notFoundStr;
        } else {
            // An empty fr means the text is taken from the cursor up to the next rr.
            if (fr.length() == 0) {
                sp = cur;
            }
            ep = str.indexOf(rr, sp + fr.length());
            if (ep < 0) {
                g = notFoundStr;
            } else {
                g = str.substring(sp + fr.length(), ep);
                cur = ep + rr.length();
            }
        }
        return g;
    }
}
