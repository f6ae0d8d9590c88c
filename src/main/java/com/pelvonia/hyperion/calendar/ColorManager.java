/*
 * Keeps two static color palettes: six named default colors built by initialize, and a fixed table
 * of ARGB values, each handed out in rotation by its own cursor. initialize must run first,
 * because it fills the named list and creates the single shared ColorManager that
 * defaultColorManager returns; until then both are null. nextColor walks the named list with the
 * instance cursor, while nextGoogleColor walks the table with a static cursor that reset(int) also
 * sets.
 */
package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public class ColorManager {

    public static class NamedColor {

        private int _color;
        private String _name;
        private int _localizedNameId;

        public static NamedColor colorWithName(String aName, int aLocalizedNameId, int aColor) {
            return new NamedColor(aName, aLocalizedNameId, aColor);
        }

        public NamedColor(String aName, int aLocalizedNameId, int aColor) {
            _color = aColor;
            _name = aName;
            _localizedNameId = aLocalizedNameId;
        }

        public int color() {
            return _color;
        }

        public String name() {
            return _name;
        }

        public int localizedNameId() {
            return _localizedNameId;
        }
    }

    private static List<NamedColor> _colors;
    private static int _googleIndex;

    /**
     * Holds 42 entries. nextGoogleColor steps by two and the length is even, so a cursor starting
     * at an even value only ever reaches the 21 even positions.
     */
    private static final int[] _googleColorRGBs = { 0xFFA32929, 0xFFB1365F, 0xFF7A367A,
        0xFF5229A3, 0xFF29527A, 0xFF2952A3, 0xFF1B887A, 0xFF28754E,
        0xFF0D7813, 0xFF528800, 0xFF88880E, 0xFFAB8B00, 0xFFBE6D00,
        0xFFB1440E, 0xFF865A5A, 0xFF705770, 0xFF4E5D6C, 0xFF5A6986,
        0xFF4A716C, 0xFF6E6E41, 0xFF8D6F47, 0xFF853104, 0xFF691426,
        0xFF5C1158, 0xFF23164E, 0xFF182C57, 0xFF060D5E, 0xFF125A12,
        0xFF2F6213, 0xFF2F6309, 0xFF5F6B02, 0xFF8C500B, 0xFF8C500B,
        0xFF754916, 0xFF6B3304, 0xFF5B123B, 0xFF42104A, 0xFF113F47,
        0xFF333333, 0xFF0F4B38, 0xFF856508, 0xFF711616 };

    public static void initialize() {
        _colors = new ArrayList<NamedColor>();
        _colors.add(NamedColor.colorWithName("Blue", R.string.Blue, 0xFF0055D0));
        _colors.add(NamedColor.colorWithName("Orange", R.string.Orange, 0xFFED790C));
        _colors.add(NamedColor.colorWithName("Pink", R.string.Pink, 0xFFB226AD));
        _colors.add(NamedColor.colorWithName("Red", R.string.Red, 0xFFDD1A14));
        _colors.add(NamedColor.colorWithName("Green", R.string.Green, 0xFF27A503));
        _colors.add(NamedColor.colorWithName("Purple", R.string.Purple, 0xFF4728AA));
        // A repeat call rebuilds the list but keeps the existing manager and its cursor.
        if (_manager == null) {
            _manager = new ColorManager();
        }
    }

    public static List<NamedColor> defaultColors() {
        return _colors;
    }

    /**
     * Returns the shared array itself, so a caller that writes to it changes every later lookup.
     */
    public static int[] googleColors() {
        return _googleColorRGBs;
    }

    public static boolean isGoogleColor(int aColor) {
        final int[] colors = _googleColorRGBs;
        for (int i = 0; i < colors.length; i++) {
            if (aColor == colors[i])
                return true;
        }
        return false;
    }

    public static int nextGoogleColor() {
        // The cursor advances before the read, so from a fresh start at 0 the first value returned
        // is the one at position 2.
        _googleIndex += 2;
        return _googleColorRGBs[_googleIndex % _googleColorRGBs.length];
    }

    private static ColorManager _manager;

    public static ColorManager defaultColorManager() {
        return _manager;
    }

    private int _index;

    private ColorManager() { }

    /**
     * Cycles through the named colors in list order; with six entries the seventh call wraps back
     * to the first, Blue.
     */
    public int nextColor() {
        if (_index >= defaultColors().size()) {
            reset();
        }

        return _colors.get(_index++).color();
    }

    public void reset() {
        _index = 0;
    }

    /**
     * Sets both cursors from one value, e.g. 8 gives _index 2 (8 mod 6) and _googleIndex 8; the
     * table cursor is static and shared by all callers.
     */
    public void reset(int aValue) {
        _index = aValue % defaultColors().size();
        _googleIndex = aValue % _googleColorRGBs.length;
    }
}
