package cloud.eltalio.kanikaracakuranmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names the parent screens listed in R.array.activity_000_classes (class names relative to the
 * package) by the labels their activities have in the manifest.
 */
final class ParentNames {
    private ParentNames() {
    }

    /**
     * The manifest label of the activity at index, or the app name when the index is out of
     * range or the activity is not declared.
     */
    static String getName(Context context, int index) {
        // Read on each call, so it follows the current resources.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            try {
                // Flags 0 asks for no extra data, since only the label is needed.
                ActivityInfo info = pm.getActivityInfo(
                        new ComponentName(context, getClassName(context, classes[index])), 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the app name below
            }
        }
        // Also reached when the activity is not declared.
        return context.getString(R.string.app_name);
    }

    /** 0 when there is a parent screen, else -1. */
    static int getDefaultIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // -1 means no parent screens are listed; getName then returns the app name.
        return classes.length > 0 ? 0 : -1;
    }

    /** The full class name for an entry: the package name, a dot and the entry. */
    static String getClassName(Context context, String entry) {
        // Entries must be relative: "ui.Main" in package "a.b" gives "a.b.ui.Main", and a full
        // name would get the package twice.
        return context.getPackageName() + "." + entry;
    }
}
