package com.fendanex.h2o;

import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;

public class StH2OUtil {
    public static final String DEFAULT_IP="127.0.0.1";

    public static String getClusterUpTime(long time) {
        String res = "";
        long ms = time%1000;
        long secs = (time/1000)%60;
        long mins = (time/(60*1000))%60;
        long hrs = (time/(60*60*1000))%24;
        long days = time/(24*60*60*1000);

        if (days > 1) res = res+days+" days ";
        else if (days == 1) res = res+days+" day ";

        if (hrs > 1 || (hrs==0 && res!="")) res = res+hrs+" hours ";
        else if (hrs == 1) res = res+hrs+" hour ";

        if (mins > 1 || (mins==0 && res!="")) res = res+mins+" mins ";
        else if (mins == 1) res = res+mins+" min ";

        if (days == 0 && hrs == 0) {
            if (secs > 1) res = res+secs+" secs ";
            else if (secs == 1) res = res+secs+" sec ";
        }

        if (res == "") res=ms+" millis";

        return res.trim();
    }

    public static String getMemSize(long size) {
        String res = "";
        String suffixes = "PTGMK";
        int slen = suffixes.length();
        int shift = 0, ndigits = 0;
        String format = "";

        if (size == 0) return "0 Kb";

        for (int i = 0; i < slen; i++) {
            shift = (slen-i)*10;

            if ((size>>shift) == 0) continue;

            ndigits = 0;

            for (int nd = 3; nd >= 1; nd--) {
                if ((size>>(shift+12-nd*3)) == 0) {
                    ndigits = nd;
                    break;
                }
            }

            if (ndigits == 0 || size == ((size>>shift)<<shift)) {
                res = ""+(size>>shift);
            }
            else {
                format = "%." + ndigits + "f%n";
                res = String.format(format, size*1.0/(1l<<shift)).trim();
            }

            res = res + " " + suffixes.charAt(i)+"b";

            return res;
        }

        if(res.equals("")) res = size +" b";

        return res;
    }

    public static long getMemSize(String size, String defaultUnit, String option) {
        String unit = "", number="";
        long msize = 0, multiplier = 1;
        String regex = "(-?\\d+\\.\\d+|\\d+)\\s*([TGM]*)\\s*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = null;

        size = size.toUpperCase();

        matcher = pattern.matcher(size);
        if (! matcher.matches()) {
            SFIToolkit.errorln("invalid value specified in option {bf:"+option+"()}");
            return -1;
        }

        number = matcher.group(1);
        unit = matcher.group(2);

        size=number.trim();

        try {
            msize = Math.round(Double.parseDouble(size));
            if (msize <= 0) {
                SFIToolkit.errorln("option {bf:"+option+"()} requires a positive number");
                return -1;
            }
        }
        catch (Exception e) {
            SFIToolkit.errorln("invalid value specified in option {bf:"+option+"()}");
            return -1;
        }

        switch (unit)
        {
            case "T":
                multiplier = 1024*1024;
            break;

            case "G":
                multiplier = 1024;
            break;

            case "M":
                multiplier = 1;
            break;

            default:
                if (defaultUnit.equals("TB"))
                    multiplier = 1024*1024;
                else if (defaultUnit.equals("GB"))
                    multiplier = 1024;
                else
                    multiplier = 1;
        }

        msize = Math.round(Double.parseDouble(size)*multiplier);

        if (option.equals("logsize") && (msize<3 || msize > 99999)) {
            SFIToolkit.errorln("invalid value specified in option {bf:logsize()}; the value must be between 3MB and 99999MB");
            return -1;
        }

        return msize;
    }

    public static boolean isLocalServer(String ip) {
        if (!"localhost".equals(ip) && !DEFAULT_IP.equals(ip)) return false;
        return true;
    }

    public static int getPort(String url) {
        try {
            return (new URL(url)).getPort();
        }
        catch (Exception e) {
            return -2;
        }
    }

    public static String getUrlByIp(String ip, String port, boolean https) {
        String res = null;

        if (https)
            res = "https://" + ip + ":" + port;
        else
            res = "http://" + ip + ":" + port;

        return res;
    }
    public static boolean isValidIp(String ip)
    {
        String ip_pattern =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        if (ip.equals("localhost"))
            return true;

        Pattern pattern = Pattern.compile(ip_pattern);
        Matcher matcher = pattern.matcher(ip);

        if (matcher.matches())
            return true;

        return false;
    }

    public static String getUrlByAddr(String url) {
        String url_pattern =
            "^(https?)://((?:[\\w-]+\\.)*[\\w-]+):(\\d+)/?((/[\\w-]+)+)?$";

        Pattern pattern = Pattern.compile(url_pattern);

        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            return matcher.group();
        }
        else {
            return null;
        }
    }

    public static boolean isLocalPath(String path) {
        try {
            URI uri = new URI(path);

            if (uri.getScheme() == null)
                return true;

            return false;
        }
        catch(Exception e) {
            return true;
        }
    }

    public static boolean containAnyFiles(Path directory) {
        DirectoryStream<Path> files  = null;

        try {
            files = Files.newDirectoryStream(directory);

            Path p;

            for (Iterator<Path> iterator  = files.iterator(); iterator.hasNext(); ) {
                p = iterator.next();

                if (!Files.isDirectory(p)) {
                    return true;
                }
            }

            files.close();

            return false;
        }
        catch (Exception e) {
            try {
                if (files != null)
                    files.close();
            }
            catch (IOException e1) { }

            return false;
        }
    }

    private static boolean isTarBall(String path) {
        byte[] tarMagic = { 0x75, 0x73, 0x74, 0x61, 0x72}; // ustar

        try {
            FileInputStream fis = new FileInputStream(new File(path));

            byte[] header = new byte[512];
            int magicBytes = fis.read(header);

            if (magicBytes < 512) {
                fis.close();
                return false;
            }

            for (int i = 0; i < tarMagic.length; i++) {
                if (header[257 + i] != tarMagic[i]) {
                    return false;
                }
            }

            fis.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private static boolean isCompressedFile(String path) {
        try {
            FileInputStream fis = new FileInputStream(new File(path));

            byte[] header = new byte[6];
            int magicBytes = fis.read(header);

            if (magicBytes < 6) {
                fis.close();
                return false;
            }

            if (header[0]==0x50 && header[1]==0x4B && header[2]==0x03 && header[3]==0x04 ) {
                fis.close();
                return true;
            } else if (header[0]==0x1F && header[1]==(byte)0x8B && header[2]==0x08) {
                fis.close();
                return true;
            } else if (header[0]==0x42 && header[1]==0x5A && header[2]==0x68) {
                fis.close();
                return true;
            } else if (header[0]==0x28 && header[1]==(byte)0xB5 && header[2]==0x2F && header[3]==(byte)0xFD) {
                fis.close();
                return true;
            } else if (isTarBall(path)) {
                fis.close();
                return true;
            }

            fis.close();
            return false;
        }
        catch(Exception e) {
            return false;
        }
    }

    public static int checkFileExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex == -1) { // cannot find out the file type
            return 198;
        }

        String ext = path.substring(dotIndex+1);
        if (ext.equals("")) return 198;
        ext = ext.toLowerCase();

        if (ext.equals("xls") || ext.equals("xlsx")) return 198;

        if (ext.equals("csv") || ext.equals("parquet") || ext.equals("orc")
            || ext.equals("svmlight") || ext.equals("arff")
            || ext.equals("avro") || ext.equals("data") || isCompressedFile(path))
            return 0;

        return 198;
    }

    public static int getStringWidth(String str) {
        char[] arr = str.toCharArray();
        int count = 0;

        for (int i = 0; i < arr.length; i++) {
            char chr = arr[i];

            if ( (('\u0000' <= chr && chr <= '\u2e80')) ||
                 (('\uFF61' <= chr && chr <= '\uFFDC')) ||
                 (('\uFFE8' <= chr && chr <= '\uFFEE')) ) {
                count++;
            } else {
                count = count + 2;
            }
        }

        return count;
    }

    public static String getFormatNameByWidth(String str, int width, boolean left) {
        int slen = str.length();
        String fmt="";

        if(slen > width) {
            return str.substring(0, width-2)+"~"+str.substring(slen-1, slen);
        }

        if (left) {
            fmt = "%-"+width+"s";
            return String.format(fmt, str);
        }
        else {
            fmt = "%"+width+"s";
            return String.format(fmt, str);
        }
    }

    public static String getFormatValueByWidth(String str, int width, boolean left) {
        int slen = str.length();
        String fmt="";

        if(slen > width) {
            return str.substring(0, width-2)+"..";
        }

        if (left) {
            fmt = "%-"+width+"s";
            return String.format(fmt, str);
        }
        else {
            fmt = "%"+width+"s";
            return String.format(fmt, str);
        }
    }

    public static String getFormatStringByWidth(String str, int width, boolean left) {
        int swidth = getStringWidth(str);

        if (swidth > width) {
            int end = 0;
            while (end < str.length() && getStringWidth(str.substring(0, end+1)) <= width-2) end++;
            return str.substring(0, end) + "..";
        }

        String fmt="";
        int slen = str.length();

        if (left) {
            fmt = "%-"+(width-swidth+slen)+"s";
            return String.format(fmt, str);
        }
        else {
            fmt = "%"+(width-swidth+slen)+"s";
            return String.format(fmt, str);
        }
    }

    public static String getFormatValue(double value, int width, boolean missing, boolean realValue) {
        if (missing)
            return String.format("%"+width+"s", ".");
        else if (realValue) {
            return String.format("%"+width+"g", value);
        }
        else
            return String.format("%"+width+"d", (int)value);
    }

    public static void divider(int stubWidth, int rightWidth, int position) {
        String fmt = null;

        if (position == 1) { // top
            fmt = String.format("{hline %d}{c TT}{hline %d}", stubWidth+1, rightWidth);
        }
        else if (position == 2) { // middle
            fmt = String.format("{hline %d}{c +}{hline %d}", stubWidth+1, rightWidth);
        }
        else { // bottom
            fmt = String.format("{hline %d}{c BT}{hline %d}", stubWidth+1, rightWidth);
        }

        SFIToolkit.displayln(fmt);
    }

    public static void lineln(int width, int type) {
        String fmt = null;

        if (type == 1) { // middle line
            fmt = String.format("{hline %d}", width);
        }
        else if (type == 2) { // top
            fmt = String.format("{c TLC}{hline %d}{c TRC}", width);
        }
        else if (type == 3) { // middle
            fmt = String.format("{c LT}{hline %d}{c RT}", width);
        }
        else { // bottom
            fmt = String.format("{c BLC}{hline %d}{c BRC}", width);
        }

        SFIToolkit.displayln(fmt);
    }

    public static void vbar() {
        SFIToolkit.display(" {c |}");
    }

    private static void text(String str, int width, boolean bold, boolean left, boolean newline)
    {
        String fmt = null;

        if (width < 0) {
            fmt = str;
        }
        else {
            if (left) {
                fmt = String.format("%-"+width+"s", str);
            }
            else {
                fmt = String.format("%"+width+"s", str);
            }
        }

        if (!bold) fmt = "{txt}"+fmt;

        if (newline)
            SFIToolkit.displayln(fmt);
        else
            SFIToolkit.display(fmt);
    }

    public static void text(String str) {
        text(str, -1, false, false, false);
    }

    public static void textln(String str) {
        text(str, -1, false, false, true);
    }

    public static void text(String str, int width) {
        text(str, width, false, false, false);
    }

    public static void textln(String str, int width) {
        text(str, width, false, false, true);
    }

    public static void text(String str, boolean bold) {
        text(str, -1, bold, false, false);
    }

    public static void textln(String str, boolean bold) {
        text(str, -1, bold, false, true);
    }

    public static void text(String str, int width, boolean bold) {
        text(str, width, bold, false, false);
    }

    public static void text(String str, int width, boolean bold, boolean left) {
        text(str, width, bold, left, false);
    }

    public static void newline() {
        SFIToolkit.displayln();
    }

    public static String dupblnk(int width) {
        if (width==0) return "";
        return String.format("%"+width+"s", "");
    }

    public static String[] parseQuotedStr(String str) {
        List<String> strlist = new ArrayList<String>();

        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(str);
        while (m.find())
          strlist.add(m.group(1).replace("\"", ""));

        String[] res = new String[strlist.size()];
        for (int i = 0; i < strlist.size(); i++)
            res[i] = strlist.get(i);

        return res;
    }

    public static String[] getUnique(String arr) {
        String[] s = arr.split(" ");
        String res = "";

        for (int i = 0; i < s.length; i++) {
            if (i == 0) res = s[i]+" ";
            else {
                if ((" "+res).indexOf(" "+s[i]+" ") < 0)
                    res += s[i] + " ";
            }
        }

        return res.trim().split(" ");
    }

    public static String joinArray(String[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++)
            res += (" "+arr[i]);

        return res.trim();
    }

    public static String joinArray(int[] arr) {
        String res = "";

        for (int i = 0; i < arr.length; i++)
            res += (" "+arr[i]);

        return res.trim();
    }

    public static String getQuotedList(String[] arr, int quoteType, String delimiter) {
        String res = "";

        for(int i = 0; i < arr.length; i++) {
            if (i>0) res = res+delimiter;

            if (quoteType == 1) {
                res = res+"`\""+arr[i]+"\"'";
            }
            else if (quoteType == 2) {
                res = res+"\""+arr[i]+"\"";
            }
            else if (quoteType == 3) {
                res = res+"\'"+arr[i]+"\'";
            }
            else {
                res = res+arr[i];
            }
        }

        return res;
    }

    public static String getQuotedListInBracket(int[] arr, String delimiter) {
        String res = "[";

        for(int i = 0; i < arr.length; i++) {
            if (i>0) res = res+delimiter;

            res = res+arr[i];
        }

        res+="]";

        return res;
    }

    public static String getQuotedListInBracket(String[] arr, int quoteType, String delimiter) {
        return "["+getQuotedList(arr, quoteType, delimiter)+"]";
    }

    public static String getQuotedListInBracket(JSONArray arr) {
        String res = "[";

        for(int i = 0; i < arr.size(); i++) {
            if (i>0) res = res+",";
            res= res+"\""+(String)arr.get(i)+"\"";
        }

        res+="]";

        return res;
    }

    public static String[] getUnquotedList(String str) {
        String[] list = str.substring(1, str.length()-1).split(",");
        String[] arr = new String[list.length];
        for(int i = 0; i < list.length; i++) {
            arr[i] = list[i].substring(1, list[i].length()-1);
        }

        return arr;
    }

    public static String encodeStr(String str) {
        if (str.startsWith("\'") && str.endsWith("\'"))
            return "'"+str.substring(1, str.length()-1)+"\\x00'";
        return str;
    }

    public static String getTempDirectory() {
        String uuid = UUID.randomUUID().toString().replaceAll("-", "_");
        String tmpf = new File(SFIToolkit.getTempFile()).getParent();

        if (uuid.length()>=13)
            return tmpf+File.separator+"ST_"+uuid.substring(0, 13);
        else
            return tmpf+File.separator+"ST_"+uuid;
    }

    public static String getTempFrame() {
        return SFIToolkit.getTempName()+UUID.randomUUID().toString();
    }
};
