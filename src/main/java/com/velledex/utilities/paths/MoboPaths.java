/*
 * Resolves and checks the directories the program works in, with one enum constant per directory.
 * Each constant is built with a lookup key, and its constructor immediately runs that constant's
 * initialize with null to compute a default path. setValue replaces the path with a
 * caller-supplied one, or the default again on empty input, and publishes the result as a system
 * property under the key. initialize only computes a path string, while validate checks the
 * directory on disk. getValue runs validate on every read, so a directory that has vanished or
 * become unusable fails at the point of use.
 */
package com.velledex.utilities.paths;

import java.io.File;
import java.io.FilenameFilter;

public enum MoboPaths {

    /**
     * This constant has no environment or platform fallback, and its validate only checks that the
     * directory exists; it never creates it.
     */
    SHARED_PREFS_DIR(MoboPaths.SHARED_PREFS_DIR_NAME)
    {
        @Override
        public String initialize(String val)
        {
            // The path is kept as given, neither made absolute nor checked; only a trailing slash
            // is added.
            val = val + "/";
            return val;
        }

        @Override
        public void validate(String val)
        {
            File sharedPrefsDir = new File(val);

            if (!sharedPrefsDir.exists())
                throw new IllegalStateException("Shared prefs dir doesn't exist: " + sharedPrefsDir);
        }
    },
    USER_DIR(MoboPaths.USER_DIR_NAME)
    {
        @Override
        public String initialize(String val)
        {
            File file;

            // With no path given, the location comes from the first source that is set: an
            // environment variable named by this constant's key, then a system property with the
            // same key, then a platform directory with "/Melvinor" appended. For example, with
            // mobo_user_dir, LOCALAPPDATA and APPDATA all unset and HOME set to /home/u, the
            // result is /home/u/Melvinor/.
            if (val == null)
            {
                String envPropName = this.getName();
                String varVal = System.getenv(envPropName);
                if (varVal == null)
                    varVal = System.getProperty(envPropName);
                if (varVal == null)
                {
                    // The string "Low" is appended directly to a set LOCALAPPDATA, with no
                    // separator; APPDATA and HOME are used as they are.
                    String localAppData = System.getenv("LOCALAPPDATA");
                    if (localAppData == null)
                        localAppData = System.getenv("APPDATA");
                    else
                        localAppData = localAppData + "Low";

                    if (localAppData == null)
                        localAppData = System.getenv("HOME");

                    if (localAppData == null)
                        throw new IllegalStateException("Unable to determine the user dir.");

                    varVal = localAppData + "/Melvinor";
                }
                file = new File(varVal);
            }
            else
            {
                file = new File(val);
            }

            // Both branches end here: a relative path is resolved against the working directory,
            // and a slash is appended so callers can concatenate file names directly.
            val = file.getAbsolutePath() + "/";

            return val;
        }

        @Override
        public void validate(String val)
        {
            File runtimeDir = new File(val);

            boolean exists = runtimeDir.exists();
            // mkdirs runs even when the directory already exists, and then returns false; that is
            // why the check accepts exists or mkdirs. All four results are taken before the test
            // so the error message can report each one.
            boolean mkdirs = runtimeDir.mkdirs();
            boolean isDirectory = runtimeDir.isDirectory();
            boolean canWrite = runtimeDir.canWrite();

            if (!((exists || mkdirs) && isDirectory && canWrite))
            {
                throw new IllegalStateException(
                    new StringBuilder("User dir is not writable: ")
                    .append(runtimeDir.getAbsolutePath())
                    .append(" exists=").append(exists)
                    .append(" mkdirs=").append(mkdirs)
                    .append(" isDirectory=").append(isDirectory)
                    .append(" canWrite=").append(canWrite)
                    .toString()
                    );
            }
        }
    },
    /**
     * Resolved and checked like USER_DIR and shares its "/Melvinor" default, so with neither key
     * set both constants resolve to the same directory.
     */
    CACHE_DIR(MoboPaths.CACHE_DIR_NAME)
    {
        @Override
        public String initialize(String val)
        {
            File file;

            if (val == null)
            {
                String envPropName = this.getName();
                String varVal = System.getenv(envPropName);
                if (varVal == null)
                    varVal = System.getProperty(envPropName);
                if (varVal == null)
                {
                    String localAppData = System.getenv("LOCALAPPDATA");
                    if (localAppData == null)
                        localAppData = System.getenv("APPDATA");
                    else
                        localAppData = localAppData + "Low";

                    if (localAppData == null)
                        localAppData = System.getenv("HOME");

                    if (localAppData == null)
                        throw new IllegalStateException("Unable to determine the cache dir.");

                    varVal = localAppData + "/Melvinor";
                }
                file = new File(varVal);
            }
            else
            {
                file = new File(val);
            }

            val = file.getAbsolutePath() + "/";

            return val;
        }

        @Override
        public void validate(String val)
        {
            File cacheDir = new File(val);

            boolean exists = cacheDir.exists();
            boolean mkdirs = cacheDir.mkdirs();
            boolean isDirectory = cacheDir.isDirectory();
            boolean canWrite = cacheDir.canWrite();

            if (!((exists || mkdirs) && isDirectory && canWrite))
            {
                throw new IllegalStateException(
                    new StringBuilder("Cache dir is not writable: ")
                    .append(cacheDir.getAbsolutePath())
                    .append(" exists=").append(exists)
                    .append(" mkdirs=").append(mkdirs)
                    .append(" isDirectory=").append(isDirectory)
                    .append(" canWrite=").append(canWrite)
                    .toString()
                    );
            }
        }
    },
    /**
     * Uses the same lookup order as USER_DIR under its own key, and its validate, like
     * CACHE_DIR's, creates the directory if needed and requires it to be writable.
     */
    DATABASE_DIR(MoboPaths.DATABASE_DIR_NAME)
    {
        @Override
        public String initialize(String val)
        {
            File file;

            if (val == null)
            {
                String envPropName = this.getName();
                String varVal = System.getenv(envPropName);
                if (varVal == null)
                    varVal = System.getProperty(envPropName);
                if (varVal == null)
                {
                    String localAppData = System.getenv("LOCALAPPDATA");
                    if (localAppData == null)
                        localAppData = System.getenv("APPDATA");
                    else
                        localAppData = localAppData + "Low";

                    if (localAppData == null)
                        localAppData = System.getenv("HOME");

                    if (localAppData == null)
                        throw new IllegalStateException("Unable to determine the database dir.");

                    // Unlike USER_DIR and CACHE_DIR, the default has no "/Melvinor" suffix, so it
                    // is the platform directory itself.
                    varVal = localAppData;
                }
                file = new File(varVal);
            }
            else
            {
                file = new File(val);
            }

            val = file.getAbsolutePath() + "/";

            return val;
        }

        @Override
        public void validate(String val)
        {
            File cacheDir = new File(val);

            boolean exists = cacheDir.exists();
            boolean mkdirs = cacheDir.mkdirs();
            boolean isDirectory = cacheDir.isDirectory();
            boolean canWrite = cacheDir.canWrite();

            if (!((exists || mkdirs) && isDirectory && canWrite))
            {
                throw new IllegalStateException(
                    new StringBuilder("Cache dir is not writable: ")
                    .append(cacheDir.getAbsolutePath())
                    .append(" exists=").append(exists)
                    .append(" mkdirs=").append(mkdirs)
                    .append(" isDirectory=").append(isDirectory)
                    .append(" canWrite=").append(canWrite)
                    .toString()
                    );
            }
        }
    },
    BIN_DIR(MoboPaths.BIN_DIR_NAME)
    {
        @Override
        public String initialize(String val)
        {
            // A supplied path is returned unchanged, without a trailing slash or absolute
            // resolution; only the looked-up value gets a slash appended.
            if (val == null)
            {
                String envPropName = this.getName();
                String varVal = System.getenv(envPropName);
                if (varVal == null)
                    varVal = System.getProperty(envPropName);

                try
                {
                    // With extensionsOnly false, validate rejects only null or a path that does
                    // not exist, so an existing directory without .yml files is accepted. Example:
                    // with neither the variable nor the property set, varVal is null, validate
                    // throws, and the result becomes "./".
                    validate(varVal, false);
                }
                catch (IllegalStateException ex)
                {
                    varVal = ".";
                }

                val = varVal + "/";
            }

            return val;
        }

        @Override
        public void validate(String val)
        {
            // The single-argument form, which getValue uses, checks existence only.
            validate(val, false);
        }

        // When extensionsOnly is set, the directory must also contain at least one .yml file.
        public void validate(String val, boolean extensionsOnly)
        {
            if (val == null)
                throw new IllegalStateException("Bin dir is not valid: null");

            File runtimeDir = new File(val);
            String[] yamlFilesList = null;

            if (extensionsOnly)
            {
                // File.list returns null when the path is not a directory or cannot be read, which
                // leaves validFiles false.
                yamlFilesList = runtimeDir.list
                    (
                    new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            // Lower-casing first makes the match case-insensitive, so a file named
                            // CONFIG.YML counts.
                            return name.toLowerCase().endsWith(".yml");
                        }
                    }
                    );
            }

            boolean exists = runtimeDir.exists();
            boolean validFiles = yamlFilesList != null && yamlFilesList.length > 0 ? true : false;

            // Existence is always required; the .yml check matters only when extensionsOnly is
            // true, so a path naming a plain file passes when it is false.
            if (!(exists && (validFiles || !extensionsOnly)))
            {
                throw new IllegalStateException(
                    new StringBuilder("Bin dir is not valid: ")
                    .append(runtimeDir.getAbsolutePath())
                    .append(" exists=").append(exists)
                    .append(" validFiles=").append(validFiles)
                    .toString()
                    );
            }
        }
    },;

    /**
     * Each string serves as a constant's name: the environment variable and system property
     * consulted when no path is given, and the property key that setValue writes.
     */
    public static final String SHARED_PREFS_DIR_NAME = "shared_prefs_dir";
    public static final String USER_DIR_NAME = "mobo_user_dir";
    public static final String CACHE_DIR_NAME = "mobo_cache_dir";
    public static final String DATABASE_DIR_NAME = "mobo_db_dir";
    public static final String BIN_DIR_NAME = "mobo_runtime_dir";


    /**
     * Returns the path string to store; a null argument asks for the constant's default lookup.
     */
    public abstract String initialize(String val);

    public void validate(String val)
    {
    }

    /**
     * Enum constants are single shared instances, so a _value set by setValue is seen by every
     * caller in the process.
     */
    private String _name, _value;

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        // Validation runs on every read, so for the constants that require a writable directory
        // this call may create it on disk.
        validate(_value);
        return _value;
    }

    public void setValue(String val)
    {
        // An empty string is treated like null and selects the default lookup.
        if ((val == null) || (val.length() == 0))
            _value = initialize(null);
        else
            _value = initialize(val);


        // A later setValue(null) will find this property during its lookup and keep the same path,
        // unless an environment variable with the same name is set, because the environment is
        // checked first.
        System.setProperty(getName(), _value);
    }

    @Override
    public String toString()
    {
        // Returns the stored path without validating it, unlike getValue.
        return _value;
    }

    private MoboPaths(String name)
    {
        // _name must be assigned before initialize runs, because the default lookup calls getName
        // for its key.
        _name = name;
        _value = initialize(null);
    }
}
