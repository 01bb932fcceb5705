/*
 * Holds one zone's name, identifier and volume limits, built either from the attribute map of a
 * zone XML element or as a copy of another ZoneInfo. The attribute path runs create(HashMap) into
 * parse, which fills the fields; create then returns null when the id is missing or unusable. A
 * copy keeps a reference to its source, so originalName and setName can fall back to the source's
 * name after the copy is renamed. Volume values are raw step counts: with half-dB steps the
 * maximum is doubled, and volumeInRange and clipVolume test against these counts.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

public class ZoneInfo
{
    public enum VolumeStep
    {
        ONE_DB,
        HALF_DB
    }

    /**
     * Set only by the copying create and stays null for zones parsed from XML, which makes
     * originalName return this zone's own name.
     */
    private ZoneInfo _original;

    private String _name;
    private ZoneId _zoneId;

    private boolean _enableVolumeControl;
    private int _minVolume;
    private int _maxVolume;
    private VolumeStep _step;


    private ZoneInfo()
    {
    }




    public static ZoneInfo create(final ZoneInfo original)
    {
        ZoneInfo newObj = new ZoneInfo();
        newObj._original = original;

        newObj._name = original._name;
        newObj._zoneId = original._zoneId;
        newObj._enableVolumeControl = original._enableVolumeControl;
        newObj._minVolume = original._minVolume;
        newObj._maxVolume = original._maxVolume;
        newObj._step = original._step;

        return newObj;
    }




    public static ZoneInfo create(HashMap<String, String> attr)
    {
        ZoneInfo newObj = new ZoneInfo();
        // A failed parse discards the half-filled object, so callers must check the result for
        // null.
        if ( newObj.parse(attr) == false )
        {
            newObj = null;
        }
        return newObj;
    }

    // ゾーン情報xmlのparse
    //
    private boolean parse(HashMap<String, String> attr)
    {
        String tmp;
        boolean ret = false;

        tmp = attr.get("id");
        if ( tmp != null )
        {
            // ゾーン解析
            try
            {
                // The index passed is one less than the id attribute, e.g. id "1" becomes 0; a
                // null result from toEnum makes parsing fail.
                _zoneId = ZoneId.toEnum(Integer.parseInt(tmp) - 1);
                if ( _zoneId == null )
                {
                    // 定義範囲外のzid
                    return ret;
                }
            }
            catch (NumberFormatException e)
            {
                // 数値変換に失敗
                return ret;
            }

            // ゾーン表示名
            tmp = attr.get("name");
            if ( tmp != null )
            {
                _name = tmp.trim();
            }
            else
            {
                _name = "";
            }

            // 最小音量は0
            _minVolume = 0;

            // Max Volume
            _maxVolume = 0;
            // A missing or non-numeric volmax leaves the maximum at 0, which disables volume
            // control below.
            String strMax = attr.get("volmax");
            if ( strMax != null )
            {
                try
                {
                    _maxVolume = Integer.parseInt(strMax);
                }
                catch (NumberFormatException e)
                {
                    // 数値変換に失敗
                }
            }
            // This is decided before any doubling, and doubling a positive maximum keeps it
            // positive, so the flag stays consistent.
            if (_maxVolume > _minVolume)
            {
                _enableVolumeControl = true;
            }
            else
            {
                _enableVolumeControl = false;
            }

            // Volume Step, 0は0.5dB stepで、max値を倍する
            _step = VolumeStep.ONE_DB;
            tmp = attr.get("volstep");
            if ( tmp != null )
            {
                try
                {
                    // Only the value 0 selects half-dB steps, and the maximum is doubled into
                    // half-dB counts, e.g. volmax 80 becomes 160. Any other number, or an
                    // unparseable value, keeps one-dB steps.
                    if ( Integer.parseInt(tmp) == 0 )
                    {
                        _step = VolumeStep.HALF_DB;
                        _maxVolume *= 2;
                    }
                    else
                    {
                        _step = VolumeStep.ONE_DB;
                    }
                }
                catch (NumberFormatException e)
                {
                    // 数値変換に失敗
                }
            }

            ret = true;
        }

        return ret;
    }


    public ZoneId zoneId()
    {
        return _zoneId;
    }

    public String originalName()
    {
        if ( _original != null )
        {
            return _original._name;
        }
        return _name;
    }

    public String name()
    {
        return _name;
    }

    public void setName(String name)
    {
        // A null or empty name restores the source's name; a zone read from the XML has no source
        // and keeps its own.
        if ( name == null || name.length() == 0 )
        {
            _name = originalName();
        }
        else
        {
            _name = name;
        }
    }

    public boolean enableVolumeControl()
    {
        return _enableVolumeControl;
    }

    public int minVolume()
    {
        return _minVolume;
    }

    public int maxVolume()
    {
        return _maxVolume;
    }

    public VolumeStep step()
    {
        return _step;
    }

    public boolean volumeInRange(int v)
    {
        // Always false when volume control is disabled, whatever v is.
        return _enableVolumeControl && (_minVolume <= v) && (v <= _maxVolume);
    }

    public int clipVolume(int v)
    {
        // Clamps v into the range from minimum to maximum, e.g. with maximum 160 a value of 200
        // gives 160 and -5 gives 0. The enable flag is not checked, so a disabled zone, whose
        // maximum is at most 0, clips every value to 0.
        if ( v < _maxVolume )
        {
            v = v;
        }
        else
        {
            v = _maxVolume;
        }

        if ( v < _minVolume )
        {
            v = _minVolume;
        }

        return v;
    }

}
