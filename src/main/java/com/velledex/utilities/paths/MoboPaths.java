/*
 * Each constant resolves one directory path when the enum is loaded and again on setValue: an
 * explicit value first, else the environment variable named by the constant, else the system
 * property of that name, else for some constants a fallback derived from LOCALAPPDATA, APPDATA or
 * HOME. initialize builds the path and validate checks it on every getValue, creating the user,
 * cache and database directories as needed. setValue also stores the result as a system property
 * under the constant's name, which other code such as RollingFileHandler reads. An exception
 * thrown by initialize while the enum loads fails its class initialization.
 */
package com.velledex.utilities.paths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Utility to figure out where directories are located.
 */
public enum MoboPaths
{

    SHARED_PREFS_DIR(MoboPaths.SHARED_PREFS_DIR_NAME)
            {
                @Override
                public String initialize(String value)
                {
                    // A null value is looked up as for the other constants: the environment
                    // variable, then the system property. With neither, there is no value.
                    if (value == null)
                    {
                        value = System.getenv(getName());
                        if (value == null)
                        {
                            value = System.getProperty(getName());
                        }
                    }
                    // Adds a trailing slash, so "/prefs" becomes "/prefs/".
                    return value == null ? null : value + "/";
                }

                @Override
                public void validate(String value)
                {
                    // Only checks that the path exists; unlike the other directories it is not
                    // created here.
                    File dir = new File(value);
                    if (!dir.exists())
                    {
                        throw new IllegalStateException("Shared prefs dir doesn't exist: " + dir);
                    }
                }
            },
    /** Base dir for user-specific files */
    USER_DIR(MoboPaths.USER_DIR_NAME)
            {
                @Override
                public String initialize(String value)
                {
                    // An explicit value is used as given, apart from being made absolute below.
                    String returnVal = value;
                    if (returnVal == null)
                    {
                        returnVal = System.getenv(getName());
                        if (returnVal == null)
                        {
                            returnVal = System.getProperty(getName());
                        }
                        if (returnVal == null)
                        {
                            String userDir;

                            // LOCALAPPDATA gets "Low" appended directly, so "…\AppData\Local"
                            // becomes "…\AppData\LocalLow"; without it APPDATA is used as is, then
                            // HOME.
                            String newConfigPath = System.getenv("LOCALAPPDATA");
                            if (newConfigPath == null)
                            {
                                userDir = System.getenv("APPDATA");
                            }
                            else
                            {
                                userDir = newConfigPath + "Low";
                            }

                            if (userDir == null)
                            {
                                userDir = System.getenv("HOME");
                            }
                            if (userDir == null)
                            {
                                throw new IllegalStateException("Unable to determine the user dir.");
                            }

                            returnVal = userDir + "/Mobolize";

                            // The suffix applies only on this fallback branch; an explicit value,
                            // environment variable or property is used without it, and it takes
                            // effect only when setValue runs initialize again after
                            // setValueSuffix.
                            if (getValueSuffix() != null)
                            {
                                returnVal += getValueSuffix();
                            }

                        }
                    }
                    // A relative path resolves against the working directory, then a trailing
                    // slash is added.
                    returnVal = (new File(returnVal)).getAbsolutePath();
                    return returnVal + "/";
                }

                @Override
                public void validate(String value)
                {
                    File path = new File(value);
                    boolean exists = path.exists();
                    // mkdirs runs even when the path exists, returning false there, and it creates
                    // missing parents too.
                    boolean mkdirs = path.mkdirs();
                    boolean isDirectory = path.isDirectory();
                    boolean canWrite = path.canWrite();

                    // An existing read-only directory fails here with canWrite=false, and the
                    // message lists all four checks.
                    if ((exists || mkdirs) && isDirectory && canWrite)
                    {
                        return;
                    }

                    throw new IllegalStateException("User dir is not writable: " + path.getAbsolutePath() +
                            " exists=" + exists + " mkdirs=" + mkdirs + " isDirectory=" + isDirectory + " canWrite=" +
                            canWrite);
                }
            },
    CACHE_DIR(MoboPaths.CACHE_DIR_NAME)
            {
                @Override
                public String initialize(String value)
                {
                    // Same lookup as USER_DIR, except that no suffix is added.
                    File returnVal;
                    if (value == null)
                    {
                        String returnStr = System.getenv(getName());
                        if (returnStr == null)
                        {
                            returnStr = System.getProperty(getName());
                        }
                        if (returnStr == null)
                        {
                            String userDir;

                            String newConfigPath = System.getenv("LOCALAPPDATA");
                            if (newConfigPath == null)
                            {
                                userDir = System.getenv("APPDATA");
                            }
                            else
                            {
                                userDir = newConfigPath + "Low";
                            }

                            if (userDir == null)
                            {
                                userDir = System.getenv("HOME");
                            }
                            if (userDir == null)
                            {
                                throw new IllegalStateException("Unable to determine the cache dir.");
                            }

                            returnStr = userDir + "/Mobolize";

                        }

                        returnVal = new File(returnStr);
                    }
                    else
                    {
                        returnVal = new File(value);
                    }

                    // The slash is added for explicit values as well, so "/tmp/c" becomes the
                    // absolute "/tmp/c/".
                    return returnVal.getAbsolutePath() + "/";
                }

                @Override
                public void validate(String value)
                {
                    File path = new File(value);
                    boolean exists = path.exists();
                    // Creates the directory on read if it is missing.
                    boolean mkdirs = path.mkdirs();
                    boolean isDirectory = path.isDirectory();
                    boolean canWrite = path.canWrite();

                    if ((exists || mkdirs) && isDirectory && canWrite)
                    {
                        return;
                    }

                    throw new IllegalStateException("Cache dir is not writable: " + path.getAbsolutePath() +
                            " exists=" + exists + " mkdirs=" + mkdirs + " isDirectory=" + isDirectory + " canWrite=" +
                            canWrite);
                }
            },
    DATABASE_DIR(MoboPaths.DATABASE_DIR_NAME)
            {
                @Override
                public String initialize(String value)
                {
                    File returnVal;
                    if (value == null)
                    {
                        String returnStr = System.getenv(getName());
                        if (returnStr == null)
                        {
                            returnStr = System.getProperty(getName());
                        }
                        if (returnStr == null)
                        {
                            String userDir;

                            String newConfigPath = System.getenv("LOCALAPPDATA");
                            if (newConfigPath == null)
                            {
                                userDir = System.getenv("APPDATA");
                            }
                            else
                            {
                                userDir = newConfigPath + "Low";
                            }

                            if (userDir == null)
                            {
                                userDir = System.getenv("HOME");
                            }
                            if (userDir == null)
                            {
                                throw new IllegalStateException("Unable to determine the database dir.");
                            }

                            // Unlike the user and cache dirs, no subfolder is added; the home or
                            // app-data directory itself is used.
                            returnStr = userDir;

                        }

                        returnVal = new File(returnStr);
                    }
                    else
                    {
                        returnVal = new File(value);
                    }

                    return returnVal.getAbsolutePath() + "/";
                }

                @Override
                public void validate(String value)
                {
                    File path = new File(value);
                    boolean exists = path.exists();
                    // Same create-then-check rule as the cache dir.
                    boolean mkdirs = path.mkdirs();
                    boolean isDirectory = path.isDirectory();
                    boolean canWrite = path.canWrite();

                    if ((exists || mkdirs) && isDirectory && canWrite)
                    {
                        return;
                    }

                    throw new IllegalStateException("Cache dir is not writable: " + path.getAbsolutePath() +
                            " exists=" + exists + " mkdirs=" + mkdirs + " isDirectory=" + isDirectory + " canWrite=" +
                            canWrite);
                }
            },

    /** Directory where the yml files live. */
    BIN_DIR(MoboPaths.BIN_DIR_NAME)
            {
                // An overload, not an override; with checkFiles true it also needs at least one
                // name ending in ".yml" in any case, while the single-argument validate passes
                // false.
                public void validate(String value, final boolean checkFiles)
                {
                    if (value == null)
                    {
                        throw new IllegalStateException("Bin dir is not valid: null");
                    }
                    // File.list returns null when the path is not a listable directory, which
                    // makes validFiles false.
                    String[] ymlFiles
                            = checkFiles ? new File(value).list(new FilenameFilter()
                            {
                                public boolean accept(File dir, String name)
                                {
                                    return name.toLowerCase(Locale.ENGLISH).endsWith(".yml");
                                }
                            })
                            : null;
                    File binDir = new File(value);

                    boolean exists = binDir.exists();
                    boolean validFiles = ymlFiles != null && ymlFiles.length > 0;

                    // && binds tighter than ||: the path must exist and either hold yml files or
                    // not need them.
                    if (exists && validFiles || exists && !checkFiles)
                    {
                        return;
                    }

                    throw new IllegalStateException("Bin dir is not valid: " + binDir.getAbsolutePath() +
                            " exists=" + exists + " validFiles=" + validFiles);
                }

                @Override
                public void validate(String value)
                {
                    validate(value, false);
                }

                @Override
                public String initialize(String value)
                {
                    String returnVal = value;
                    if (returnVal == null)
                    {
                        returnVal = System.getenv(getName());
                        if (returnVal == null)
                        {
                            returnVal = System.getProperty(getName());
                        }
                        try
                        {
                            // A null value or a path that does not exist throws, and the value
                            // then falls back to ".".
                            validate(returnVal);
                        }
                        catch (IllegalStateException e)
                        {
                            // Fall back to the current directory if the bin dir isn't valid.
                            returnVal = ".";
                        }

                        // The slash is added only on this lookup branch; an explicit value is
                        // returned unchanged and not checked here.
                        returnVal = returnVal + '/';
                    }
                    return returnVal;
                }
            };


    /**
     * Also the environment variable and system property key used in lookups.
     */
    private String _name;

    /**
     * Starts as initialize(null) from the constructor; setValue replaces it.
     */
    private String _value;
    private String _valueSuffix = null;

    MoboPaths(String name)
    {
        _name = name;
        // Runs each constant's own initialize while the enum loads, before any setValueSuffix call
        // can happen.
        _value = initialize(null);
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        // Validated on every read, so for the user, cache and database dirs a read may create
        // directories or throw IllegalStateException.
        validate(_value);
        return _value;
    }

    public void setValue(String value)
    {
        // An empty string is treated like null and goes through the default lookup.
        if (value == null || value.length() == 0)
        {
            _value = initialize(null);
        }
        else
        {
            _value = initialize(value);
        }
        // Because the environment is consulted before properties, a later setValue(null) still
        // prefers an environment variable over this stored property.
        System.setProperty(getName(), _value);
    }

    public void setValueSuffix(String valueSuffix)
    {
        // Read only by USER_DIR's fallback branch, on its next initialize.
        _valueSuffix = valueSuffix;
    }

    public String getValueSuffix()
    {
        return _valueSuffix;
    }

    @Override
    public String toString()
    {
        // Returns the stored value without validation, unlike getValue.
        return _value;
    }

    public abstract String initialize(String value);

    /**
     * Accepts any value unless a constant overrides it.
     */
    public void validate(String value)
    {
    }


    /**
     * These strings name both the environment variables and the system properties each constant
     * reads.
     */
    public static final String SHARED_PREFS_DIR_NAME = "shared_prefs_dir";
    public static final String USER_DIR_NAME = "mobo_user_dir";
    public static final String CACHE_DIR_NAME = "mobo_cache_dir";
    public static final String DATABASE_DIR_NAME = "mobo_db_dir";
    public static final String BIN_DIR_NAME = "mobo_runtime_dir";
}
