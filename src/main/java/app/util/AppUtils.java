/*
 * Static Android helpers: opening the home screen, checking whether a package is installed or a
 * service is running, and null or blank checks. isPackageInstalled asks the package manager first
 * and, if that throws, falls back to scanning the output of the pm shell command.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public final class AppUtils
{
    /**
     * Starts the main action in the home category, which brings up the home screen.
     */
    public static void goHome(Context context)
    {
        context.startActivity(new Intent().setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME));
    }
    
    /**
     * Any exception from the package manager query, not only a missing permission, sends the check
     * to the shell fallback.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName)
    {
        try
        {
            final List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            for(ApplicationInfo next : apps)
            {
                if(next.packageName.equals(packageName))
                    return true;
            }
            return false;
        }
        catch(Exception e)
        {
            return isPackageListed(context, packageName);
        }
    }
    
    // Fallback: scans the output of the package manager shell command
    private static boolean isPackageListed(final Context context, final String packageName)
    {
        BufferedReader bufferedReader = null;
        Process proc = null;

        try
        {
            // Each output line has the form "package:<name>", compared ignoring case.
            proc = Runtime.getRuntime().exec("pm list packages");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));
            String line;

            // Each line reads "package:<name>".
            while((line = bufferedReader.readLine()) != null)
            {
                if(line.equalsIgnoreCase("package:" + packageName))
                    return true;
            }

            // Only reached when the loop ends without a match. An early return relies on finally
            // to close the reader and end the process.
            bufferedReader.close();
        }
        catch(Exception e)
        {
            // Treated as not installed
        }
        finally
        {
            // Runs on every path, including the early return on a match, so the reader is closed
            // and the process ended once the scan stops.
            if(bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            if(proc != null)
                proc.destroy();
        }
        return false;
    }

    /**
     * Integer.MAX_VALUE asks for every running service, and a match compares the fully qualified
     * class name.
     */
    public static boolean isServiceRunning(Context context,
                                           Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE))
        {
            if(serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Throws IllegalStateException rather than NullPointerException.
     */
    public static <T> T requireNonNull(final T value)
    {
        if(value == null)
            throw new IllegalStateException("The given Object is null.");
        return value;
    }

    /**
     * Null, empty and whitespace-only values give the default; anything else is returned
     * untrimmed, so " a " stays " a ".
     */
    public static String valueOrDefault(String value, String defaultValue)
    {
        if(value == null || value.trim().equals(""))
            return defaultValue;
        return value;
    }
}
