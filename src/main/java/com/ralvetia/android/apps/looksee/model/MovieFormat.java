/*
 * Describes a movie output format by type number, name, file extension and whether it carries
 * audio, and moves it to and from one-line "type,name,ext,audio" text. The static readers parse
 * that text from a newline list, an array or the "supported_formats" preferences, and save writes
 * the same form back through toCSV. toList and all fall back to DEFAULT when nothing parses.
 */
package com.ralvetia.android.apps.looksee.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MovieFormat {

  public static final MovieFormat DEFAULT = new MovieFormat(1, "MPEG-4", "mp4", true);

  public static final MovieFormat[] SUPPORTED = new MovieFormat[] {
    new MovieFormat(1, "MPEG-4", "mp4", true),
    new MovieFormat(2, "AVI", "avi", true),
    new MovieFormat(3, "Flash", "flv", true),
    new MovieFormat(4, "Quicktime", "mov", true),
  };


  /**
   * Bad or blank lines are skipped, and DEFAULT is added only when none parse.
   */
  public static List<MovieFormat> toList(String lines) {
    List<MovieFormat> list = new ArrayList<MovieFormat>();

    for (String line : lines.split("\n")) {
      MovieFormat mf = from(line);
      if (mf != null) {
        list.add(mf);
      }
    }

    if (list.isEmpty()) {
      list.add(DEFAULT);
    }

    return list;
  }

  /**
   * Unlike toList, keeps one slot for each line, so a line that doesn't parse leaves null at its
   * index; only a null array gives the DEFAULT array.
   */
  public static MovieFormat[] from(String[] lines) {
    MovieFormat[] formats;

    if (lines != null) {
      formats = new MovieFormat[lines.length];

      for (int i = 0; i < lines.length; i++) {
        formats[i] = from(lines[i]);
      }
    } else {
      formats = new MovieFormat[] {
        DEFAULT,
      };
    }

    return formats;
  }

  /**
   * "2,AVI,avi,true" gives type 2 with audio. Fewer than four fields or a type that isn't an int
   * gives null; extra fields are ignored, and audio is true only for "true" in any case.
   */
  public static MovieFormat from(String line) {
    // type, name, ext, audio
    String[] parts = line.split(",");

    MovieFormat format;

    if (parts.length >= 4) {
      try {
        int type = Integer.valueOf(parts[0]).intValue();
        String name = parts[1];
        String ext = parts[2];
        Boolean b = Boolean.valueOf(parts[3]);

        format = new MovieFormat(type, name, ext, b);
      } catch (Throwable ex) {
        ex.printStackTrace();
        format = null;
      }

    } else {
      format = null;
    }

    return format;
  }

  /**
   * Reads every value stored under the prefs file, whatever its key; the order follows the map
   * from getAll, which may differ from the order save wrote.
   */
  public static List<MovieFormat> all(Context context) {
    List<MovieFormat> list = new ArrayList<MovieFormat>();

    SharedPreferences prefs = context.getSharedPreferences
      ("supported_formats",
       Context.MODE_PRIVATE);

    for (String key : prefs.getAll().keySet()) {
      String value = prefs.getString(key, null);

      if (value != null) {
        MovieFormat f = from(value.toString());
        if (f != null) {
          list.add(f);
        }
      }
    }

    if (list.isEmpty()) {
      list.add(DEFAULT);
    }

    return list;
  }

  /**
   * Clears the old entries first, so the formats passed in replace the stored set, under keys
   * format0, format1 and so on.
   */
  public static void save(Context context, Iterable<MovieFormat> formats) {
    SharedPreferences prefs = context.getSharedPreferences("supported_formats",
      Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();

    int i = 0;

    for (MovieFormat mf : formats) {
      editor.putString(String.format("format%d", i++), mf.toCSV());
    }

    editor.commit();
  }

  private int mType;
  private String mName;
  private String mExtension;
  private boolean mAudioSupported;

  public MovieFormat(int type, String name, String extension, boolean audioSupported) {
    mType = type;
    mName = name;
    mExtension = extension;
    mAudioSupported = audioSupported;
  }

  public int getType() {
    return mType;
  }

  public String getName() {
    return mName;
  }

  public String getExtension() {
    return mExtension;
  }

  public boolean isAudioSupported() {
    return mAudioSupported;
  }

  /**
   * Writes the four fields in the order from(String) reads them; name and extension must not
   * contain commas for that read to work.
   */
  String toCSV() {
    StringBuilder sb = new StringBuilder();

    sb.append(mType).append(",").
      append(mName).append(",").
      append(mExtension).append(",").
      append(Boolean.toString(mAudioSupported));
    return sb.toString();
  }
}
