/*
 * Lists the delimiters a hotspot CSV exchange form may use, each enum constant exposing its
 * character through delimiter().
 */
package co.melnoria.plantview.local.web.controller.hotspots;

public interface HotspotExchangeCSVForm {

  static enum Delimiters {

    SEMICOLON(';'),
    COMMA(','),
    PIPE('|'),
    TILDE('~');

    private char delimiter;

    Delimiters(char delimiter) {
      this.delimiter = delimiter;
    }

    public char delimiter() {
      return this.delimiter;
    }

  }

}
