/*
 * Returns a context wrapper whose resources use a chosen locale, by editing the current
 * configuration and wrapping the resulting context.
 */
package app.log;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LocaleContextWrapper extends android.content.ContextWrapper
{
    public static LocaleContextWrapper wrap(Context context, Locale locale)
    {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // From Android N the locale goes in as a LocaleList, which also becomes the process
        // default list; older versions set the single locale field.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            android.os.LocaleList localelist = new android.os.LocaleList(locale);
            android.os.LocaleList.setDefault(localelist);
            config.setLocales(localelist);
        } else {
            config.locale = locale;
        }
        // From N_MR1 a new configured context is created; before that the existing resources are
        // updated in place.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1)
            context = context.createConfigurationContext(config);
        else resources.updateConfiguration(config, resources.getDisplayMetrics());
        return new LocaleContextWrapper(context);
    }
    public LocaleContextWrapper(Context context)
    {
        super(context);
    }
}
