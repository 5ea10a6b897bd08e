/*
 * Loads the icons listed in the classpath resource /icons/icons.txt once, when the class
 * initializes, and serves lookups through a static method. Icons go into a map keyed by the file
 * name without its extension, upper-cased. The listing is read as UTF-8 and split on newlines
 * after carriage returns are dropped. Blank lines are skipped. A listed file that cannot be found,
 * or any other loading error, is rethrown as a RuntimeException, so class initialization fails.
 */
package com.zalvetro.javascript.debugger.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconManager {
    
    private static IconManager _instance = new IconManager();

    private Map<String, Icon> _mapName2Icon = new HashMap<String, Icon>();

    /**
     * Upper-cases the name before lookup, so "step" and "Step" both match key "STEP". An unknown
     * name throws instead of returning null.
     */
    public static Icon getIcon(String name) throws Exception {
        Icon icon = _instance._mapName2Icon.get(name.toUpperCase());
        if (icon == null) {
            throw new Exception("can't load icon : " + name);
        }
        return icon;
    }

    private IconManager() {
        try {
            String[] list;
            {
                InputStream isText = getClass().getResourceAsStream("/icons/icons.txt");
                try {
                    list = readTextStream(isText).replace("\r", "").split("\n");
                }
                finally {
                    if (isText != null) {
                        isText.close();
                    }
                }
            }
            for (String name : list) {
                if (name.length() == 0) {
                    continue;
                }
                URL url = getClass().getResource("/icons/" + name);
                if (url == null) {
                    throw new Exception("can't find icon : " + name);
                }
                Icon icon = new ImageIcon(url);
                // Example: "step.png" has its last dot at 4, so substring(0, 4) gives key "STEP".
                int pos = name.lastIndexOf(".");
                _mapName2Icon.put(name.substring(0, pos).toUpperCase(), icon);
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String readTextStream(InputStream inputStream) {
        InputStreamReader rd = null;
        try {
            StringBuilder sb = new StringBuilder();
            int size = 0;
            char[] data = new char[1024 * 10];
            rd = new InputStreamReader(inputStream, "UTF-8");
            // Reads 10,240-character chunks until read returns -1 at end of stream.
            while ((size = rd.read(data)) > 0) {
                sb.append(data, 0, size);
            }
            return sb.toString();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        finally {
            if (rd != null) {
                try {
                    // Close errors are ignored, since the text has already been read.
                    rd.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

}
