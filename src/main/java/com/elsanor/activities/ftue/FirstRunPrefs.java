package com.elsanor.activities.ftue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elsanor.core.data.bean.StorehouseSession;

import java.util.List;

/**
 * This class will do the following:
 * 
 * <ol>
 * <li>Check if this is a first run based on the flag or the onboarding modal
 * <li>Control the first-run flag on this device
 * </ol>
 */
public class FirstRunPrefs
{

    /**
     * We're a first run if {@link #readFirstRunFlag(Context)} returns true;
     */
    public static boolean isFirstRun(Context context)
    {
        return readFirstRunFlag(context);
    }

    /**
     * Check if Onboarding has unseen status and set the first run flag
     * accordingly.
     */
    public static boolean refreshFirstRun(Context context,
            StorehouseSession session)
    {
        // The return value mirrors the flag just written: true when onboarding is unseen,
        // otherwise false.
        boolean result = true;

        if (hasUnseenOnboarding(session))
        {
            setFirstRunFlag(context);
        }
        else
        {
            clearFirstRunFlag(context);
            result = false;
        }

        return result;
    }

    public static void markFirstRunDone(Context context)
    {
        clearFirstRunFlag(context);
    }

    private static boolean readFirstRunFlag(Context context)
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // A missing flag reads as false, so nothing counts as a first run until refreshFirstRun
        // sets it.
        return prefs.getBoolean("pref_isFirstRun", false);
    }

    private static void clearFirstRunFlag(Context context)
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        
        // commit() writes synchronously, so a read right after sees the new value.
        prefs.edit().putBoolean("pref_isFirstRun", false).commit();
    }

    private static void setFirstRunFlag(Context context)
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        prefs.edit().putBoolean("pref_isFirstRun", true).commit();
    }

    /**
     * A null session, a null list or an empty list all count as nothing unseen. The tag match
     * ignores case.
     */
    private static final boolean hasUnseenOnboarding(StorehouseSession session)
    {
        boolean result = false;

        if (session != null)
        {
            List<String> unseen = session.getUnseenInfoModals();

            if (unseen != null && !unseen.isEmpty())
            {
                for (String tag : unseen)
                {
                    if ("onboarding_v2"
                            .equalsIgnoreCase(tag))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }
}
