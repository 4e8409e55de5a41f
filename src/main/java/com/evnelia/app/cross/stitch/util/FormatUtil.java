/*
 * Formats values as display strings: integers with comma thousands separators, and millisecond
 * durations as zero-padded hours:minutes:seconds.
 */
package com.evnelia.app.cross.stitch.util;

public class FormatUtil {
    public static String formatThousands(int number) {
        String result = new String();
        while(number>=1000)
        {
            int residue = number%1000;
            // Each group is zero-padded to three digits, so 1005 leaves residue 5 and yields
            // "1,005".
            if(residue<10)
                result = ",00" + residue + result;
            else if(residue<100)
                result = ",0" + residue + result;
            else
                result = "," + residue + result;
            number/=1000;
        }
        return number + result;
    }

    public static String formatDuration(long duration) {
        // Hours are not wrapped at 24, so 90061000 ms gives 25:01:01, and 100 or more hours prints
        // three hour digits.
        int h = (int) (duration / 3600000);
        duration %= 3600000;
        int m = (int) (duration / 60000);
        duration %= 60000;
        int s = (int) (duration / 1000);

        StringBuffer sb = new StringBuffer();
        if(h < 10) {
            sb.append('0');
        }
        sb.append(h);
        sb.append(':');
        if(m < 10) {
            sb.append('0');
        }
        sb.append(m);
        sb.append(':');
        if(s < 10) {
            sb.append('0');
        }
        sb.append(s);
        return sb.toString();
    }
}
