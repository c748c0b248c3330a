package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods related to file associations.
 * This is a generic implementation, it could be enhanced
 * to parse the windows registry etc.
 */
public class FileAssociations {

  // Program names
  public static final String APPNAME_WORD = "winword.exe";
  public static final String APPNAME_EXCEL = "excel.exe";
  public static final String APPNAME_POWERPOINT = "powerpnt.exe";
  public static final String APPNAME_VISIO = "visio.exe";
  public static final String APPNAME_INFOPATH = "infopath.exe";

  // File extensions per type. '?' is optional (2 char extensions are accepted)
  private static final Map<String, String[]> FILEEXTENSION_TYPE = new HashMap<String, String[]>() {{
    // Extensions are regex fragments placed after a literal dot, so "doc.?" matches doc, docx and
    // docm. Matching is case-sensitive, so "A.DOC" finds nothing. No extension is listed under two
    // programs, so HashMap iteration order does not change the result.
    put(APPNAME_WORD, new String[]{"doc.?", "dot"});
    put(APPNAME_EXCEL, new String[]{"xls.?", "xl.?"});
    put(APPNAME_POWERPOINT, new String[]{"ppt.?", "pps.?", "pot.?"});
    put(APPNAME_VISIO, new String[]{"vsd", "vdx", "vss", "vsx", "vst", "vtx", "vsw"});
    put(APPNAME_INFOPATH, new String[]{"xml"});
  }};

  /**
   * Finds the program associated with the extension of the given file name.
   *
   * @param fileName Name of the file
   * @return Program name from this map, or null if no program is associated
   */
  public static String getDefaultProgram(String fileName) {
    for (Map.Entry<String, String[]> entry : FILEEXTENSION_TYPE.entrySet()) {
      String program = entry.getKey();
      String[] extensions = entry.getValue();
      if (extensions != null) {
        int extLen = extensions.length;
        for (int i = 0; i < extLen; i++) {
          // matches() needs the whole name to match, so the extension must end it. A null fileName
          // throws.
          if (fileName.matches(".*\\." + extensions[i] + "$")) {
            return program;
          }
        }
      }
    }
    return null;
  }

  public static boolean isMSOfficeDoc(String fileName) {
    String program = getDefaultProgram(fileName);
    if (program == null) return false;
    // Every mapped program is listed here, so this is true exactly when an association exists.
    return program.equals(APPNAME_EXCEL) || program.equals(APPNAME_WORD) || program.equals(APPNAME_POWERPOINT)
        || program.equals(APPNAME_VISIO) || program.equals(APPNAME_INFOPATH);
  }

  public static String makeOpenCommand(String fileName) throws NotFoundException {
    String program = getDefaultProgram(fileName);
    if (program == null) {
      throw new NotFoundException("No program associated with file: " + fileName);
    }
    // Excel gets the file name unquoted after MOBO_XLS_ARGUMENT, e.g. excel.exe
    // /MOBO_XLS_URL=a.xls. Other programs get it in double quotes.
    if (program.equals(APPNAME_EXCEL)) {
      return program + MOBO_XLS_ARGUMENT + fileName;
    } else {
      return program + " \"" + fileName + "\"";
    }
  }

  public static final String MOBO_XLS_ARGUMENT = " /MOBO_XLS_URL=";
}
