/*
 * Translates print options between three forms: localized labels from the app's string resources,
 * the GlobalPrintOption values used inside the app, and the codes or request numbers derived from
 * them. Each method compares its input with equals against a fixed set of values, so a null input
 * throws NullPointerException. Unmatched inputs are handled per method: some return null, the size
 * converters return the input unchanged, and others fall back to a default (4x6 print size,
 * general photo request, foggy texture). Labels are fetched from resources through the stored
 * context on each call.
 */
package com.evreza.utility;

import android.content.Context;

import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.R;

public class UtilityValueConvert
{
    Context m_context = null;

    public UtilityValueConvert(Context context)
    {
        m_context = context;
    }

    /**
     * Maps a localized type label back to its global value; any other label, including one from a
     * locale other than the current resources, returns null.
     */
    public String ConvertTypeStringToGlobalValue(String str_type)
    {
        String output = null;

        if(str_type.equals( m_context.getResources().getString(R.string.generalPhoto)))
        {
            output = GlobalPrintOption.TYPE_GENERAL_PHOTO;
        }
        else if(str_type.equals(m_context.getResources().getString(R.string.idPhoto)))
        {
            output = GlobalPrintOption.TYPE_ID_PHOTO;
        }

        return output;
    }

    /**
     * Reverse of ConvertTypeStringToGlobalValue; a global value other than general or ID photo
     * returns null.
     */
    public String ConvertTypeGlobalValueToString(String global_value)
    {

        String output = null;

        if(global_value.equals(GlobalPrintOption.TYPE_GENERAL_PHOTO))
        {
            output = m_context.getResources().getString(R.string.generalPhoto);
        }
        else if(global_value.equals(GlobalPrintOption.TYPE_ID_PHOTO))
        {
            output = m_context.getResources().getString(R.string.idPhoto);
        }

        return output;
    }

    /**
     * Only the two photo types have a code; anything else gives null, which callers must handle.
     */
    public String ConvertTypeGlobalValueToCode(String global_value)
    {
        String output = null;

        if(global_value.equals(GlobalPrintOption.TYPE_GENERAL_PHOTO))
        {
            output = GlobalPrintOption.TYPE_GENERAL_PHOTO_CODE;
        }
        else if(global_value.equals(GlobalPrintOption.TYPE_ID_PHOTO))
        {
            output = GlobalPrintOption.TYPE_ID_PHOTO_CODE;
        }

        return output;
    }

    // 50: general photo online request, 51: id photo online request
    public int ConvertTypeGlobalValueToJumpRequestCode(String global_type)
    {
        // Starts at GENERAL_PHOTO, so an unrecognized type is treated as a general photo request
        // rather than failing.
        int output = JumpRequest.GENERAL_PHOTO;

        if(global_type.equals(GlobalPrintOption.TYPE_GENERAL_PHOTO))
        {
            output = JumpRequest.GENERAL_PHOTO;
        }
        else if(global_type.equals(GlobalPrintOption.TYPE_ID_PHOTO))
        {
            output = JumpRequest.ID_PHOTO;
        }

        return output;
    }

    public String ConvertSizeStringToGlobalValue(String input)
    {
        // Starting from the input means an unmatched label passes through unchanged rather than
        // becoming null.
        String output = input;

        if(input.equals(m_context.getResources().getString(R.string.one_inch)))
        {
            output = GlobalPrintOption.SIZE_OneInch;
        }
        else if(input.equals(m_context.getResources().getString(R.string.two_inches)))
        {
            output = GlobalPrintOption.SIZE_TwoInches;
        }
        else if(input.equals(m_context.getResources().getString(R.string.usa_visa)))
        {
            output = GlobalPrintOption.SIZE_USAVisa;
        }

        return output;
    }

    public String ConvertSizeGlobalValueToString(String input)
    {
        String output = input;

        if(input.equals(GlobalPrintOption.SIZE_OneInch))
        {
            output = m_context.getResources().getString(R.string.one_inch);
        }
        else if(input.equals(GlobalPrintOption.SIZE_TwoInches))
        {
            output = m_context.getResources().getString(R.string.two_inches);
        }
        else if(input.equals(GlobalPrintOption.SIZE_USAVisa))
        {
            output = m_context.getResources().getString(R.string.usa_visa);
        }

        return output;
    }

    public String ConvertSizeGlobalValueToPrintSizeString(String global_size)
    {
        // Only SIZE_6X8 maps to itself; any other value maps to SIZE_4X6.
        String strPrintSize = GlobalPrintOption.SIZE_4X6;

        if(global_size.equals(GlobalPrintOption.SIZE_6X8))
        {
            strPrintSize = GlobalPrintOption.SIZE_6X8;
        }
        else
        {
            strPrintSize = GlobalPrintOption.SIZE_4X6;
        }

        return strPrintSize;
    }

    public String ConvertSizeGlobalValueToCode(String input)
    {
        // Unknown sizes pass through unchanged instead of producing a code.
        String output = input;

        if(input.equals(GlobalPrintOption.SIZE_4X6))
        {
            output = GlobalPrintOption.SIZE_4X6_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_6X8))
        {
            output = GlobalPrintOption.SIZE_6X8_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_OneInch))
        {
            output = GlobalPrintOption.SIZE_OneInch_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_TwoInches))
        {
            output = GlobalPrintOption.SIZE_TwoInches_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_USAVisa))
        {
            output = GlobalPrintOption.SIZE_USAVisa_CODE;
        }

        return output;
    }

    /**
     * The type only matters for 4x6 and 6x8, where TYPE_BORDER_CODE selects the bordered code; the
     * ID sizes map as in the one-argument overload. For example SIZE_6X8 with TYPE_BORDER_CODE
     * gives SIZE_6X8_MyFamiPort_Border_CODE, while any other non-null type gives SIZE_6X8_CODE.
     */
    public String ConvertSizeGlobalValueToCode(String input, String type)
    {
        String output = input;

        // A null type delegates to the one-argument overload, which also keeps type.equals below
        // from running on null.
        if(type == null)
        {
            output = ConvertSizeGlobalValueToCode(input);
            return output;
        }

        if(input.equals(GlobalPrintOption.SIZE_4X6))
        {
            if(type.equals(GlobalPrintOption.TYPE_BORDER_CODE))
            {
                output = GlobalPrintOption.SIZE_4X6_MyFamiPort_Border_CODE;
            }
            else
            {
                output = GlobalPrintOption.SIZE_4X6_CODE;
            }
        }
        else if(input.equals(GlobalPrintOption.SIZE_6X8))
        {
            if(type.equals(GlobalPrintOption.TYPE_BORDER_CODE))
            {
                output = GlobalPrintOption.SIZE_6X8_MyFamiPort_Border_CODE;
            }
            else
            {
                output = GlobalPrintOption.SIZE_6X8_CODE;
            }
        }
        else if(input.equals(GlobalPrintOption.SIZE_OneInch))
        {
            output = GlobalPrintOption.SIZE_OneInch_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_TwoInches))
        {
            output = GlobalPrintOption.SIZE_TwoInches_CODE;
        }
        else if(input.equals(GlobalPrintOption.SIZE_USAVisa))
        {
            output = GlobalPrintOption.SIZE_USAVisa_CODE;
        }

        return output;
    }

    /**
     * 0 is glossy and 1 is foggy; any other number returns null.
     */
    public String ConvertTextureGlobalValueToString(int global_value)
    {
        String output = null;

        if(global_value == 0)
        {
            output = GlobalPrintOption.SURFACE_TEXTURE_GLOSSY_STR;
        }
        else if(global_value == 1)
        {
            output = GlobalPrintOption.SURFACE_TEXTURE_FOGGY_STR;
        }

        return output;
    }

    public int ConvertTextureStringToGlobalValue(String str_value)
    {
        // Defaults to 1, so an unrecognized texture string is read as foggy.
        int output = 1;

        if(str_value.equals(GlobalPrintOption.SURFACE_TEXTURE_GLOSSY_STR))
        {
            output = 0;
        }
        else if(str_value.equals(GlobalPrintOption.SURFACE_TEXTURE_FOGGY_STR))
        {
            output = 1;
        }

        return output;
    }

    /**
     * Converts the internal texture name to its localized label; unmatched names return null.
     */
    public String ConvertTextureStringToResoureString(String str_value)
    {
        String output = null;

        if(str_value.equals(GlobalPrintOption.SURFACE_TEXTURE_GLOSSY_STR))
        {
            output = m_context.getResources().getString(R.string.GLOSSY);
        }
        else if(str_value.equals(GlobalPrintOption.SURFACE_TEXTURE_FOGGY_STR))
        {
            output = m_context.getResources().getString(R.string.FOGGY);
        }

        return output;
    }

    public int ConvertIsWhiteBorderGlobalValueToInt(boolean global_value)
    {
        return (global_value ? 1 : 0);
    }

    /**
     * Only 1 means true, so 0, 2 or -1 all give false; ConvertIsWhiteBorderGlobalValueToInt
     * produces only 0 or 1, so the pair round-trips.
     */
    public boolean ConvertIsWhiteBorderIntToGlobalValue(int global_value)
    {
        return (global_value==1);
    }

}
