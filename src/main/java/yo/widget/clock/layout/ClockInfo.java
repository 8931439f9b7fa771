/*
 * Plain holder that ClockWidgetModel.buildInfo fills with text, sizes, placements and alarm flags
 * for drawing.
 */
package yo.widget.clock.layout;

public final class ClockInfo {
    public String timeZoneText;
    public String datePattern;
    public boolean hasAmPm;
    public TextPlacement timePlacement;
    public TextPlacement amPmPlacement;
    public String alarmText;
    public boolean hasAlarm;
    public int dateTextSize;
    public boolean showAlarm;
    public boolean locationBelow;
}
