/*
 * Keeps the process-wide MoboConfig, built from a base YAML file and an optional partner YAML
 * file. get() builds it lazily under OBJ_LOCK. doMerge() regenerates mobo_config_merged.yml when
 * it is missing or older than a source, and create() parses and validates that file. reload()
 * rebuilds the config and notifies registered callbacks, and applyYaml() writes new partner YAML
 * and reloads, restoring a backup on failure. setConfigParserFactory() must be called before the
 * first get(), or create() throws IllegalStateException.
 */
package com.velledex.common.config;

import com.velledex.utilities.paths.MoboPaths;

import app.util.FileReaders;
import app.preferences.Callback;
import app.core.support.YmlMergeHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoboConfigInstance {
   private static final Logger LOGGER = Logger.getLogger("MoboConfig");
   private static final Object OBJ_LOCK = new Object();
   /**
    * Public and volatile, so readers see the latest instance without taking the lock. It is
    * written under OBJ_LOCK.
    */
   public static volatile MoboConfig config;
   private static Set<Callback<MoboConfig>> callbacks = new HashSet<>();
   /**
    * Absolute path of the merged file last located by create(); null before that and after
    * reset().
    */
   private static String filePath = null;
   private static MoboConfigParserFactory configParserFactory;

   public static String getName() {
      return "mobo_config.yml";
   }

   /**
    * The current partner file is backed up first, so that a failed write or a failed reload can
    * copy it back. Returns true on success.
    */
   public static boolean applyYaml(byte[] newYamlContents) throws IOException {
      LOGGER.info("Applying new partner YML data, bytes=" + newYamlContents.length);
      File backupYamlFile = null;

      try {
         backupYamlFile = backupYamlFile();
      } catch (IOException e) {
         String errMsg = "Unable to backup partner YML file: " + e.getMessage();
         LOGGER.log(Level.WARNING, errMsg, e);
         throw new IOException(errMsg, e);
      }

      File newEffectiveYaml = new File(MoboPaths.BIN_DIR + getName());

      // Writes into the bin directory first and retries in the user directory if that fails.
      // getConfigFile() picks the user copy up because it is newer than the bin copy.
      try {
         FileReaders.writeBytes(newEffectiveYaml, newYamlContents);
      } catch (IOException writeError) {
         try {
            newEffectiveYaml = new File(MoboPaths.USER_DIR + getName());
            LOGGER.warning("Unable to overwrite partner yaml file, retrying to" + newEffectiveYaml + " cause=" + writeError.getMessage());
            FileReaders.writeBytes(newEffectiveYaml, newYamlContents);
         } catch (FileNotFoundException notFound) {
            String errMsg = "Error overwriting partner YML file: path=" + newEffectiveYaml.getAbsolutePath() + ", err=" + notFound.getMessage();
            LOGGER.log(Level.SEVERE, errMsg);
            throw new IOException(errMsg, notFound);
         } catch (IOException retryError) {
            String errMsg = "Error overwriting partner yml file, restoring it: path=" + newEffectiveYaml.getAbsolutePath() + ", err=" + retryError.getMessage();
            LOGGER.log(Level.SEVERE, errMsg, retryError);
            restoreYamlFile(backupYamlFile);
            throw new IOException(errMsg, retryError);
         }
      }

      // reload() already keeps the old config in memory when it fails. Copying the backup back and
      // reloading again brings the merged file in line with the restored partner file, whose fresh
      // timestamp forces a re-merge. That second reload can itself throw a RuntimeException.
      try {
         reload();
         LOGGER.info("Successfully loaded new partner YML configuration");
         return true;
      } catch (RuntimeException e) {
         String errMsg = "Error loading new partner YML: " + e.getMessage();
         LOGGER.log(Level.WARNING, errMsg, e);
         restoreYamlFile(backupYamlFile);
         reload();
         throw new IOException(errMsg, e);
      }
   }

   /**
    * Copies the bin-directory partner file to a new temp file in the user directory; callers hand
    * it to restoreYamlFile().
    */
   public static File backupYamlFile() throws IOException {
      File backedUpMoboYml = File.createTempFile("mobo_config", ".yml", new File(MoboPaths.USER_DIR.toString()));
      FileReaders.copyFile(new File(MoboPaths.BIN_DIR + getName()), backedUpMoboYml);
      return backedUpMoboYml;
   }

   /**
    * Merges first, then finds the merged file in the bin directory or else the user directory, the
    * same fallback doMerge() uses. It parses that file with a new parser and validates it, so
    * validation errors surface as IllegalArgumentException.
    */
   public static MoboConfig create(String baseYml, String partnerYml) throws IllegalStateException {
      MoboConfigParserFactory factory = getConfigParserFactory();
      MoboConfigParser parser = factory.create();
      doMerge(factory, parser, baseYml, partnerYml);
      File file = new File(MoboPaths.BIN_DIR + File.separator + "mobo_config_merged.yml");
      if (!file.exists()) {
         file = new File(MoboPaths.USER_DIR + File.separator + "mobo_config_merged.yml");
      }

      // Recorded before parsing, so it names the file even when parsing or validation fails.
      filePath = file.getAbsolutePath();
      LOGGER.warning("Merged config file path={}" + filePath);

      try {
         MoboConfig res = getConfigParserFactory().create().loadMoboConfig(file.getAbsolutePath());
         LOGGER.warning("Loaded configuration: " + file.getAbsolutePath());
         res.validate();
         return res;
      } catch (FileNotFoundException e) {
         throw new IllegalStateException("Merged config file not found at " + file.getAbsolutePath() + " or " + MoboPaths.USER_DIR + File.separator + "mobo_config_merged.yml");
      }
   }

   /**
    * Builds only when no config is cached. A null partner name falls back to mobo_config.yml, the
    * file applyYaml() writes.
    */
   private static void createMoboConfig(String baseYml, String partnerYml) {
      if (config == null) {
         config = create(baseYml, partnerYml == null ? getName() : partnerYml);
      }

   }

   private static void doMerge(MoboConfigParserFactory factory, MoboConfigParser parser, String baseYml, String partnerYml) {
      File baseFile = getConfigFile(baseYml);
      File partnerFile = getConfigFile(partnerYml);
      boolean partnerYmlExists = partnerFile.exists();
      File mergedYml = new File(MoboPaths.BIN_DIR + File.separator + "mobo_config_merged.yml");
      if (!mergedYml.exists()) {
         mergedYml = new File(MoboPaths.USER_DIR + File.separator + "mobo_config_merged.yml");
      }

      // File.lastModified() returns 0 for a missing file. Example: merged at 100 and base at 150
      // make baseYmlIsNewer true, so the merged file is rebuilt. A missing merged file always
      // takes the rebuild branch.
      boolean baseYmlIsNewer = mergedYml.lastModified() < baseFile.lastModified();
      boolean partnerYmlIsNewer = partnerYmlExists && mergedYml.lastModified() < partnerFile.lastModified();
      if (mergedYml.exists() && !baseYmlIsNewer && !partnerYmlIsNewer) {
         LOGGER.warning("create() Already merged YML file found and no new base and/or partner YML found");
      } else {
         LOGGER.warning("create() Missing merged YML file=" + !mergedYml.exists() + ", or has a new base YML=" + baseYmlIsNewer + ", or has a new partner YML=" + partnerYmlIsNewer);
         File mergedTempFile;
         if (!partnerYmlExists) {
            LOGGER.log(Level.INFO, "create() Using base YML, no merge needed, because no partner YML found at: " + partnerFile.getAbsolutePath());
            // Without a partner file the base file itself is the copy source. That is why the
            // cleanup at the end runs only when a partner exists.
            mergedTempFile = new File(baseFile.getAbsolutePath());
         } else {
            LOGGER.log(Level.INFO, "create() Merging over base YML because partner YML found at: " + partnerFile.getAbsolutePath());

            try {
               YmlMergeHandler merger = factory.getYmlMerger();
               // The merge result is parsed and validated before it replaces the merged file, so a
               // bad partner file leaves the previous merged file in place.
               mergedTempFile = merger.mergeToFile("mobo_config_merged_temp.yml", new String[]{baseFile.getAbsolutePath(), partnerFile.getAbsolutePath()});

               try {
                  MoboConfig res = parser.loadMoboConfig(mergedTempFile.getAbsolutePath());
                  LOGGER.info("create() Successful Yml merge to temp file: " + mergedTempFile.getAbsolutePath());
                  res.validate();
               } catch (FileNotFoundException e) {
                  throw new IllegalStateException("create() Temporary merge YML file not found at " + mergedTempFile.getAbsolutePath());
               } catch (Throwable e) {
                  // Validation failures keep their IllegalArgumentException type. Other errors are
                  // wrapped in IllegalStateException with the temp path.
                  if (e instanceof IllegalArgumentException) {
                     throw e;
                  }

                  throw new IllegalStateException("create() Configuration file merge error: File=" + mergedTempFile.getAbsolutePath(), e);
               }
            } catch (IOException e) {
               throw new IllegalStateException("create() Could not merge YMLs. Base: " + baseFile.getAbsolutePath() + ", Client: " + partnerFile.getAbsolutePath());
            }
         }

         // Written to the bin directory first, falling back to the user directory, which matches
         // the lookup order in create().
         mergedYml = new File(MoboPaths.BIN_DIR + File.separator + "mobo_config_merged.yml");

         try {
            FileReaders.copyFile(mergedTempFile, mergedYml);
         } catch (IOException copyError) {
            try {
               mergedYml = new File(MoboPaths.USER_DIR + File.separator + "mobo_config_merged.yml");
               LOGGER.warning("Unable to write merged yaml file, retrying to " + mergedYml.getAbsolutePath() + ", cause=" + copyError.getMessage());
               FileReaders.copyFile(mergedTempFile, mergedYml);
            } catch (FileNotFoundException notFound) {
               String errMsg = "Error writing merged YML file: path=" + mergedYml.getAbsolutePath() + ", err=" + notFound.getMessage();
               LOGGER.severe(errMsg);
               throw new IllegalStateException(errMsg, notFound);
            } catch (IOException retryError) {
               String errMsg = "Error writing merged yml file, restoring it: path=" + mergedYml.getAbsolutePath() + ", err=" + retryError.getMessage();
               LOGGER.log(Level.SEVERE, errMsg, retryError);
               throw new IllegalStateException(errMsg, retryError);
            }
         }

         // Deletes the temp merge output, as a directory tree if it is one; deletion errors are
         // ignored.
         if (partnerYmlExists) {
            BigInteger sizeUnit = FileReaders.SIZE_UNIT;
            try {
               if (mergedTempFile.isDirectory()) {
                  FileReaders.deleteDirectory(mergedTempFile);
               }
            } catch (Exception e) {
            }

            try {
               mergedTempFile.delete();
            } catch (Exception e) {
            }
         }

      }
   }

   public static MoboConfig get() throws IllegalStateException {
      return get("mobo_config_base.yml", null, null);
   }

   public static MoboConfig get(Callback<MoboConfig> onReload) throws IllegalStateException {
      return get("mobo_config_base.yml", null, onReload);
   }

   /**
    * Builds the config on first use and registers onReload; the set ignores an equal callback
    * added twice. The file names matter only on the call that builds the config.
    */
   public static MoboConfig get(String baseYml, String partnerYml, Callback<MoboConfig> onReload) throws IllegalStateException {
      synchronized(OBJ_LOCK) {
         createMoboConfig(baseYml, partnerYml);
         if (onReload != null) {
            callbacks.add(onReload);
         }

         return config;
      }
   }

   /**
    * Prefers the user-directory copy unless the bin copy is newer. Example: a user copy at 200 and
    * a bin copy at 300 return the bin copy; with equal times the user copy wins. Without a user
    * copy, the bin path is returned even if that file does not exist.
    */
   private static File getConfigFile(String configYmlFileName) throws IllegalStateException {
      File configFile = new File(MoboPaths.USER_DIR + configYmlFileName);
      if (configFile.exists()) {
         File configFileFromBinDir = new File(MoboPaths.BIN_DIR + configYmlFileName);
         if (configFile.lastModified() < configFileFromBinDir.lastModified()) {
            LOGGER.info("getConfigFilePath(" + configYmlFileName + ") Config file in user dir is out of date, ignoring it: " + configFile.getAbsolutePath());
            configFile = configFileFromBinDir;
         } else {
            LOGGER.info("getConfigFilePath(" + configYmlFileName + ") Config file in user dir is most recent, using it: " + configFile.getAbsolutePath());
         }
      } else {
         configFile = new File(MoboPaths.BIN_DIR + configYmlFileName);
      }

      LOGGER.info("getConfigFile(" + configYmlFileName + ") Config file path=" + configFile.getAbsolutePath());
      return configFile;
   }

   private static MoboConfigParserFactory getConfigParserFactory() {
      if (configParserFactory == null) {
         throw new IllegalStateException("MoboConfigInstance must be provided a MoboConfigParserFactory via setConfigParserFactory() before calling get()");
      } else {
         return configParserFactory;
      }
   }

   public static String getFilePath() {
      return filePath;
   }

   /**
    * Rebuilds through get(), so it always uses mobo_config_base.yml and the default partner name.
    * On failure the old config is put back and the exception is rethrown without calling
    * callbacks. Callbacks run outside the lock on a copy of the set, so they may call get() or
    * unregister(). Each callback receives the old config, which is also the return value.
    */
   public static MoboConfig reload() throws RuntimeException {
      MoboConfig oldConfig = null;
      ArrayList<Callback<MoboConfig>> cbs = new ArrayList<>();
      synchronized(OBJ_LOCK) {
         oldConfig = config;
         config = null;

         try {
            get();
         } catch (RuntimeException e) {
            LOGGER.severe("Error reloading config, restoring: " + e.getMessage());
            config = oldConfig;
            throw e;
         }

         cbs.addAll(callbacks);
      }

      for (Callback<MoboConfig> cb : cbs) {
         cb.callback(oldConfig);
      }

      return oldConfig;
   }

   /**
    * Leaves the parser factory set, so the next get() rebuilds with the same factory.
    */
   public static void reset() {
      synchronized(OBJ_LOCK) {
         filePath = null;
         config = null;
         callbacks.clear();
      }
   }

   /**
    * Always copies into the bin directory under mobo_config.yml; a failed copy is only logged.
    */
   public static void restoreYamlFile(File oldYmlFile) {
      File newEffectiveYaml = new File(MoboPaths.BIN_DIR + getName());

      try {
         FileReaders.copyFile(oldYmlFile, newEffectiveYaml);
      } catch (IOException e) {
         LOGGER.log(Level.SEVERE, "Unable to restore yaml file: from=" + oldYmlFile.getAbsolutePath() + ", to=" + newEffectiveYaml.getAbsolutePath(), e);
      }

   }

   public static void setConfigParserFactory(MoboConfigParserFactory factory) {
      configParserFactory = factory;
   }

   public static void unregister(Callback<MoboConfig> onReload) {
      synchronized(OBJ_LOCK) {
         callbacks.remove(onReload);
      }
   }
}
