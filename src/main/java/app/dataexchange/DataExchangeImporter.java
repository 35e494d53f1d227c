package app.dataexchange;

import app.catalog.CodeItemList;
import app.catalog.Ingredient;
import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.dataexchange2.ItemBatch;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.ui.AppContext;
import app.util.ResourceProvider;

import datasync.ImportListener;
import datasync.ImportRecord;
import datasync.ImportTask;
import datasync.Importer;
import datasync.SyncTimes;

import datetime.CalendarDate;
import datetime.DateUtils;

import fiscal.text.StringUtils;

import image.cache.CacheIndex;
import imagecache.DocumentMapper;
import image.cache.ImageCaches;
import image.cache.ResourceCache;

import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Importer danych (DataExchange)
 */
public class DataExchangeImporter implements Importer {

    private final PosDatabase database;

    private final ListenerGroup listeners = new ListenerGroup();

    private AppLogger logger;

    private HashMap<Product, ArrayList<Struct>> deferredRules = new HashMap<>();

    public DataExchangeImporter(PosDatabase aDatabase, ImportListener listener, AppLogger logger) {
        database = aDatabase;
        this.logger = logger;
    }

    private HashMap<ResourceProvider.ResourceType, ResourceProvider> handlers = new HashMap<>();

    private boolean paused = false;

    private volatile boolean cancelled = false;

    HashMap<String, Integer> counters = new HashMap<>();

    /**
     * Importuje pliki graficzne paneli
     */
    private void importImages(ImportTask task) {
        ResourceCache imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels);
        int imgCount = 0;

        String parName;
        CacheIndex names = null;
        try {
            CalendarDate st = task.getSyncTimes().get(SyncTimes.SyncTimeKey.t10_ImagesImport);
            CalendarDate lastUpdate = st;
            StringBuilder buf = new StringBuilder();
            while (task.hasNextImageParam()) {
                Struct item = task.nextImageParam();
                parName = item.getString("parNazwa");
                buf.append(StringUtils.normalize(item.getString("parwartosc")));
                // Parameter values can arrive split over several rows; fragments accumulate in buf
                // until a row with ostatni == 1 marks the last piece, and only then is the whole
                // value acted on.
                if (item.getInteger("ostatni").intValue() == 1) {
                    if ("ImgLastUpdate".equals(parName)) {
                        CalendarDate updated = DateUtils.parse(buf.toString());
                        if (updated.compareTo(lastUpdate) > 0) {
                            lastUpdate = updated;
                        }
                    } else
                        if ("ImgNames".equals(parName)) {
                            names = ImageCaches.createIndex();
                            names.load(buf.toString());
                        } else {
                            imageCache.put(DocumentMapper.decode(buf.toString()), parName, true);
                            imgCount++;
                        }
                    // Start a fresh buffer so the next parameter's fragments are not appended to
                    // the value just handled.
                    buf = new StringBuilder();
                }
            }
            // Pruning runs only when an ImgNames list arrived in this import; without one, every
            // cached image is kept as is.
            if (names != null) {
                for (String id : imageCache.getIds()) {
                    if (!names.contains(id)) {
                        imageCache.evict(id);
                    }
                }
            }
            // The stored sync time is written only when a newer ImgLastUpdate was seen, so an
            // import carrying no date leaves it untouched.
            if (lastUpdate.compareTo(st) != 0) {
                task.getSyncTimes().set(SyncTimes.SyncTimeKey.t10_ImagesImport, lastUpdate);
            }
        } catch (UdrException e) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_imgUdrReadingError), e, true, true);
        } catch (Exception e) {
            reportError(TAppAndroPos.getInstance().getString(R.string.dataExchange_imgsImportError), e, true, true);
        } finally {
            task.closeImages();
            if (imgCount > 0) {
                reportInfo("..." + TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImagesImportSum, imgCount), false, true);
            }
        }

    }

    private void importRecipes(ImportTask task) {
        int imported = 0;
        int cleared = 0;
        try {

            while (task.hasNextRecipe()) {
                if (paused) {
                    waitWhilePaused();
                }
                // Cancellation returns mid-loop, but the finally block still closes the recipe
                // source and reports what was done so far.
                if (cancelled) {
                    return;
                }
                ImportRecord record = task.nextRecipe();
                if (!(record.getData() instanceof ItemBatch)) {
                    continue;
                }
                ItemBatch batch = (ItemBatch) record.getData();
                int lPID = batch.getCount();
                // A delete record clears the rules for this id only when rows currently exist, so
                // the cleared count reflects real removals.
                if (record.getAction() == ImportRecord.ImportAction.DELETE_ONE_ITEM) {
                    if (!database.getRuleCounter(lPID, 1, false).getRows().isEmpty()) {
                        database.swapRows(lPID, 1);
                        cleared++;
                    }
                    continue;
                }

                List<Ingredient> items = batch.getItems();

                if ((items != null) && !items.isEmpty()) {
                    // Existing rules are replaced only when the incoming ingredient list differs,
                    // which skips rewriting unchanged recipes; an empty or null list never
                    // replaces anything.
                    if (isRulesChanged(lPID, items)) {
                        database.swapRows(lPID, 1);
                        for (Ingredient entry : items) {
                            database.countByCategory(entry, true);
                        }
                        imported++;
                    }
                }
            }

        } catch (Throwable e) {
            reportError("B\u0142\u0105d importu receptur", e, true, true);
        } finally {
            task.closeRecipes();
            if (imported > 0) {
                reportInfo("...Zaimportowano receptury: " + imported, false, true);
            }
            if (cleared > 0) {
                reportInfo("...Usuni\u0119to receptury: " + cleared, false, true);
            }

        }

    }

    private void importOperatorProfiles(ImportTask task) {
        boolean hasError = false;
        // Starts at one millisecond past the epoch so the first profile's LastUpdate becomes the
        // running maximum.
        CalendarDate accessKeyImportDate = DateUtils.fromMillis(1L);
        int imported = 0;
        try {

            cleanUpProfiles();

            CodeItemList lAppSettings = database.getPrinterSettings();
            CalendarDate lastMod;
            while (task.hasNextOperatorProfile()) {
                StringUtils.delay(2);
                // Pause is checked once per profile and again per authority entry, but
                // cancellation only between profiles, so a started profile always gets all of its
                // authorities.
                if (paused) {
                    waitWhilePaused();
                }
                if (cancelled) {
                    return;
                }
                Struct remObj = task.nextOperatorProfile().getItemData();
                lastMod = DateUtils.fromDateTime(remObj.getDateTime("LastUpdate"));
                if (accessKeyImportDate.compareTo(lastMod) < 0) {
                    accessKeyImportDate = lastMod;
                }
                OperatorProfile profile = new OperatorProfile(remObj);

                // A local profile is matched by code first and by kind as a fallback, so an
                // imported profile reuses the existing local profile id instead of creating a
                // duplicate.
                OperatorProfile localProfile = lAppSettings.findByCode(profile.getCode());
                if (localProfile == null) {
                    localProfile = lAppSettings.findByKind(profile.getKind());
                }
                if (localProfile != null) {
                    profile.setProfileId(localProfile.getProfileId());
                }

                database.saveRecord(profile, false);
                // Old config entries are deleted before the authorities are written, so the
                // imported set replaces rather than extends the previous one.
                ProfileDao.deleteProfileConfig(profile.getProfileId());

                Table authorities = remObj.getTable("Authorities");
                for (int i = 0; i < authorities.getCount(); i++) {
                    if (paused) {
                        waitWhilePaused();
                    }
                    Struct a = (Struct) authorities.getItem(i);
                    String cfgName = a.getString("Name");
                    String cfgValue = a.getString("Type");
                    ProfileDao.saveProfileConfig(profile.getProfileId(), "authorities", cfgName, cfgValue);
                }

                imported++;
            }

        } catch (UdrException e) {
            hasError = true;
            reportError(AppContext.getInstance().getString(R.string.dataExchange_opProfUdrReadingError), e, true, true);
        } catch (DatabaseException ex) {
            hasError = true;
            reportError(AppContext.getInstance().getString(R.string.dataExchange_opProfImportDbError), ex, true, true);
        } finally {
            task.closeOperatorProfiles();
            if (imported > 0) {
                // Registered handlers are notified only when at least one profile was saved.
                notifyHandler(ResourceProvider.ResourceType.rt10_operatorProfiles);
                reportInfo("..." + AppContext.getInstance().getString(R.string.dataExchange_progressOpProfImportSum, imported), false, true);
            }
            // The profile sync time is moved to the sync start time rather than to the newest
            // LastUpdate seen; accessKeyImportDate is tracked but not stored here.
            CalendarDate nowDate = task.getSyncTimes().getCurrent(SyncTimes.SyncTimeKey.t00_SyncStart);
            CalendarDate st = task.getSyncTimes().get(SyncTimes.SyncTimeKey.t02_OperatorProfiles);
            // the sync time is only advanced when no import error was reported
            if (!hasError && (st.compareTo(nowDate) != 0)) {
                task.getSyncTimes().set(SyncTimes.SyncTimeKey.t02_OperatorProfiles, nowDate);
            }
        }
    }

}
