/*
 * Expands date markers in a file-name pattern and writes bytes to a file through a temporary
 * sibling file. formatDatePattern first cuts each <...> marker out of the pattern and leaves an
 * empty <> slot in its place. It then fills the slots in order from one Calendar. writeFile writes
 * to path plus ".tmp" and, when overwrite is set, moves or copies the result onto path. Failures
 * are logged through LogQ and returned as false instead of thrown.
 */
package com.rennetra.lddsidc.utils;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class FileUtils {

    /**
     * dateint packs a date as year*10000 + month*100 + day; zero keeps the current date and time.
     * Each marker's text inside the angle brackets becomes either the Mdd form or a
     * SimpleDateFormat pattern.
     */
    public static String  formatDatePattern( String pattern,int dateint) {
        String dateFlag;
        ArrayList dateFlagList = new ArrayList();

        int flgIndex=pattern.indexOf("<");
        String fileNameFormated="";
        while (flgIndex!=-1) { //找到<*>
            // The search runs on the remaining pattern, so after each cut the next > belongs to
            // the next marker. A < with no later > makes the whole result null.
            int endFlgIndex=pattern.indexOf(">");
            if (endFlgIndex==-1) return null; //没有给出匹配的">"
            dateFlagList.add(pattern.substring(flgIndex+1,endFlgIndex));
            // Keeps the literal text before the marker plus a two-character <> slot, which the
            // replace loop finds again with indexOf.
            fileNameFormated=fileNameFormated+pattern.substring(0,flgIndex)+"<>";
            pattern=pattern.substring(endFlgIndex+1);
            flgIndex = pattern.indexOf("<");
        }
        fileNameFormated=fileNameFormated+pattern;
        //日期替换
        Calendar cal=Calendar.getInstance();
        // Calendar months are zero-based, hence the -1, and the time is set to midnight. The
        // milliseconds taken from getInstance are kept.
        if (dateint!=0) cal.set(dateint/10000, dateint%10000/100-1, dateint%100,0,0,0);
        Iterator it=dateFlagList.iterator();
        while (it.hasNext()) {
            dateFlag=(String)it.next();
            // Slots are filled left to right in the order the markers were read, and each filled
            // slot is gone before the next search.
            int index=fileNameFormated.indexOf("<>");
            // Mdd is matched ignoring case. Any other marker text goes to SimpleDateFormat, which
            // throws IllegalArgumentException for an invalid pattern.
            if (dateFlag.equalsIgnoreCase("Mdd")) {
                fileNameFormated=fileNameFormated.substring(0,index)+formatMonthDay(cal)+fileNameFormated.substring(index+2);
            } else {
                Date d=cal.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat(dateFlag);

                fileNameFormated=fileNameFormated.substring(0,index)+sdf.format(d)+fileNameFormated.substring(index+2);
            }
        }
        return fileNameFormated;
    }

    /**
     * Months 1 to 9 give month*100+day as text, so month 3 day 5 gives "305". Months 10, 11 and 12
     * replace the two month digits with a, b or c, so month 11 day 7 turns "1107" into "b07".
     */
    private static String formatMonthDay(Calendar cal) {
        int month=cal.get(Calendar.MONTH)+1;
        int day=cal.get(Calendar.DATE);
        String md=String.valueOf(month*100+day);
        if (month<10) return md;
        else if (month==10) {
            return "a"+md.substring(2);
        }
        else if (month==11) {
            return "b"+md.substring(2);
        }
        else
            return "c"+md.substring(2);
    }

    /**
     * append decides whether the temp file is extended or replaced. With overwrite false, the data
     * stays only in path.tmp and true is returned.
     */
    public static boolean  writeFile(String path, boolean append,boolean overwrite, byte[] bytes) {
        String tmpFileName = path + ".tmp";
        File tmpFile = new File(tmpFileName);
        FileOutputStream out = null;
        try {
            // Missing parent directories are created first so the temp file can be created.
            // getParentFile is null for a bare file name.
            if(tmpFile.getParentFile() != null && !tmpFile.getParentFile().exists())
            {
                if(!tmpFile.getParentFile().mkdirs())
                {
                	 LogQ.e(new LoggedException("create dir error: " + tmpFile.getParentFile()));
                     return false;
                }
            }

            if(!tmpFile.exists())
            {
                if(!tmpFile.createNewFile())
                {
                	 LogQ.e(new LoggedException("create file error: " + tmpFileName));

                     return false;
                }
            }

            out = new FileOutputStream(tmpFileName, append);
            out.write(bytes);
            out.close();

            if(!overwrite) return true;

            File dstFile = new File(path);
            // If the old target exists but cannot be deleted, the temp file is copied over it and
            // left in place.
            if(dstFile.exists()) {
                if(!dstFile.delete()) {
                    if(Files.copy(Paths.get(tmpFile.getAbsolutePath()),
                            Paths.get(dstFile.getAbsolutePath()),
                            StandardCopyOption.REPLACE_EXISTING) == null) {
                        LogQ.e(new LoggedException("copy  file error: " + path));

                        return false;
                    }

                    return true;
                }
            }

            // A failed rename falls back to a copy, which also leaves the temp file behind. Copy
            // errors arrive as IOException in the catch block.
            if(!tmpFile.renameTo(dstFile))  {
                if(Files.copy(Paths.get(tmpFile.getAbsolutePath()),
                        Paths.get(dstFile.getAbsolutePath()),
                        StandardCopyOption.REPLACE_EXISTING) == null) {
                    LogQ.e(new LoggedException("copy  file error: " + path));

                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            LogQ.e(new LoggedException("write file error: " + tmpFile.getPath(), e));
            // Closes the stream if the write threw before the close above, and ignores any failure
            // of that close.
            if(out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }
}
