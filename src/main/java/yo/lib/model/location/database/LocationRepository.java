/*
 * Keeps an in-memory map of location entities in step with the shared LocationInfoCollection, and
 * stores them through the options database's location DAO. At startup, readFromDatabase loads the
 * stored rows into the collection. After observeLocationInfoCollection, each added info becomes an
 * entity through putEntity, which attaches a change listener to that info. Puts and changes mark
 * entities savePending and schedule a delayed action that runs save. save writes only flagged
 * entities in a background SaveTask, keeps at most one task running, and folds later requests into
 * a single follow-up run. removeEntities drops entities and their listeners, then deletes their
 * rows in a background task.
 */
package yo.lib.model.location.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;

import rs.lib.mp.Callback;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.task.Task;
import rs.lib.mp.action.DelayedAction;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.BackgroundTask;
import rs.lib.mp.json.JsonParser;
import rs.lib.util.Assertions;

import core.platform.Log;
import core.platform.Platform;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationServerInfo;

public class LocationRepository {
    private static final String LOG_TAG = "LocationRepository";
    /**
     * Entities keyed by locationId. myInfoListeners uses the same keys, and putEntity asserts that
     * both maps stay the same size.
     */
    private Map<String, LocationEntity> myEntityMap = new ConcurrentHashMap<>();
    /**
     * Set when save is called while a task runs. onSaveTaskFinish then starts exactly one more
     * task, so several requests during one write collapse into a single follow-up.
     */
    private boolean myIsSavePending;
    /**
     * Non-null from the start of a save until the finish handler finds nothing pending. save reads
     * it to tell whether a write is already in progress.
     */
    private Task myRunningSaveTask;
    /**
     * One change listener per entity, kept so it can be detached from its info when the entity is
     * replaced or removed.
     */
    private Map<String, EventListener> myInfoListeners = new HashMap<>();
    /**
     * When true, putEntity, removeEntities and onLocationInfoChanged throw off the main thread,
     * and getEntity runs the platform thread check.
     */
    private boolean myIsMainThreadProtectionEnabled = true;
    /**
     * When false, puts and info changes never schedule a save.
     */
    private boolean myIsStoringToDbEnabled = true;
    private boolean myObservingInfoCollection;

    private final Callback onValidate = () -> {
        save();
    };

    /**
     * Runs save later instead of on every put; callers only schedule it.
     */
    private final DelayedAction myValidateAction = new DelayedAction(onValidate, "LocationRepository.validate");

    /**
     * Writes a fixed batch through the DAO's insertAll. The batch has already been taken out of
     * the pending set by getEntitiesForSaving.
     */
    private class SaveTask extends BackgroundTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            Log.i(LOG_TAG, "SaveTask() start");
            Log.infof(LOG_TAG, "SaveTask() performSave: entities %d", myEntities.size());
            LocationEntity[] items = new LocationEntity[myEntities.size()];
            myEntities.toArray(items);
            OptionsDatabase.geti().locationDao().insertAll(items);
            Log.i(LOG_TAG, "SaveTask() finish");
        }
    }


    public void setMainThreadProtectionEnabled(boolean isEnabled) {
        myIsMainThreadProtectionEnabled = isEnabled;
    }

    public void setStoringToDbEnabled(boolean isEnabled) {
        myIsStoringToDbEnabled = isEnabled;
    }

    /**
     * Must run on the database thread. A JSONException from the stored rows is rethrown unchecked.
     */
    public void readFromDatabase() {
        Log.i(LOG_TAG, "readFromDatabase");
        Assertions.assertDatabaseThread();
        try {
            readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public LocationEntity getEntity(String id) {
        if (myIsMainThreadProtectionEnabled) Platform.get().threads.check();
        return myEntityMap.get(id);
    }

    /**
     * Subscribes to the collection's add and remove events; a second call throws instead of adding
     * duplicate listeners.
     */
    public void observeLocationInfoCollection() {
        if (myObservingInfoCollection) throw new IllegalStateException("Already observing");
        LocationInfoCollection.getInstance().infoAddedEvent.add(info -> onLocationInfoAdded(info));
        LocationInfoCollection.getInstance().infoRemovedEvent.add(info -> onLocationInfoRemoved(info));

        myObservingInfoCollection = true;
    }

    public void putEntity(LocationEntity entity) {
        if (myIsMainThreadProtectionEnabled && !Platform.get().isMainThread()) throw new RuntimeException("Not main thread");

        // The info counts as changed only when a different LocationInfo object is attached. The
        // same object with new contents keeps its listener and is not flagged here.
        boolean entityIsNew = !myEntityMap.containsKey(entity.locationId);
        boolean locationInfoChanged = !entityIsNew && myEntityMap.get(entity.locationId).locationInfo != entity.locationInfo;
        if (locationInfoChanged) {
            // The old info's listener is detached before a new one is attached, so the old object
            // no longer triggers saves for this id.
            EventListener listener = myInfoListeners.remove(entity.locationId);
            myEntityMap.get(entity.locationId).locationInfo.changeEvent.remove(listener);
        }
        if (entityIsNew || locationInfoChanged) {
            EventListener<Event> listener = event -> onLocationInfoChanged(entity.locationInfo);
            myInfoListeners.put(entity.locationId, listener);
            entity.locationInfo.changeEvent.add(listener);
            // Only new or replaced infos are flagged here; onLocationInfoChanged sets the flag
            // itself for in-place changes.
            entity.savePending = true;
        }
        myEntityMap.put(entity.locationId, entity);

        Assertions.assertEquals(myInfoListeners.size(), myEntityMap.size());

        if (myIsStoringToDbEnabled) {
            myValidateAction.schedule();
        }
    }


    /**
     * Ids with no entity are ignored. If none match, nothing is logged, removed or deleted.
     */
    public void removeEntities(List<String> idList) {
        if (myIsMainThreadProtectionEnabled && !Platform.get().isMainThread()) throw new RuntimeException("Not main thread");
        List<LocationEntity> entities = new ArrayList<>(idList.size());
        for (int i = 0; i < idList.size(); i++) {
            LocationEntity entity = myEntityMap.get(idList.get(i));
            if (entity == null) continue;
            entities.add(entity);
        }
        if (entities.isEmpty()) return;
        Log.infof(LOG_TAG, "removeEntities: %d", entities.size());
        // Entities are dropped from memory first, then all their rows are deleted in one
        // background batch.
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }
        // With protection on, the check above makes this always take the first branch. The handler
        // post is reached only when protection is off and the call comes from another thread.
        if (Platform.get().isMainThread()) {
            deleteEntitiesAsync(entities);
        } else {
            Platform.get().getHandler().post(() -> deleteEntitiesAsync(entities));
        }
    }

    /**
     * An existing entity is reused only for the same info; a new instance gets a new entity, so
     * putEntity swaps the listener and marks it for saving.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null || entity.locationInfo != info) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    /**
     * Fired by the listener that putEntity attached, and the entity must already exist. The info
     * object is unchanged, so putEntity only stores the entity again without flagging it. That is
     * why savePending is set here before the save is scheduled.
     */
    private void onLocationInfoChanged(LocationInfo info) {
        if (myIsMainThreadProtectionEnabled && !Platform.get().isMainThread()) throw new RuntimeException("Not main thread");
        Log.infof(LOG_TAG, "onLocationInfoChanged: %s", info.getId());
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) throw new IllegalStateException("Entity NOT present for " + info.getId());
        entity.locationInfo = info;
        putEntity(entity);
        if (!myIsStoringToDbEnabled) return;
        entity.savePending = true;
        myValidateAction.schedule();
    }

    /**
     * Only logs. The entity, its listener and its row are kept; they are removed only through
     * removeEntities.
     */
    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        Log.infof(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);
    }

    private void save() {
        Log.i(LOG_TAG, "save()");
        Assertions.assertTrue(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) return;
        Platform.get().threads.check();

        // While a task is running, only the pending flag is set. The finish handler then saves
        // whatever has been flagged since.
        Task task = myRunningSaveTask;
        if (task != null) {
            Log.i(LOG_TAG, "save: Attempt to save while saving");
            myIsSavePending = true;
            return;
        }

        Log.i(LOG_TAG, "saving...");
        // getEntitiesForSaving clears the flags as it collects, so entities changed during the
        // write are flagged again and go in the next batch.
        task = new SaveTask(getEntitiesForSaving());
        task.setName( "myRunningSaveTask");
        task.onFinishSignal.add(onSaveTaskFinish);
        myRunningSaveTask = task;
        try {
            myRunningSaveTask.start();
        } catch (OutOfMemoryError e) {
            // a failed start is ignored here
        }
    }

    /**
     * Either chains one more SaveTask for entities flagged while the previous one ran, or clears
     * myRunningSaveTask so the next save starts fresh. Example: three save calls during one write
     * set the flag three times but start only one extra task.
     */
    private EventListener onSaveTaskFinish = new EventListener<Event>() {

        @Override
        public void onEvent(Event e) {
            Log.i(LOG_TAG, "onSaveTaskFinish()");
            Log.i(LOG_TAG, "onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
            if (myIsSavePending) {
                myIsSavePending = false;
                Log.i(LOG_TAG, "restarting save task ...");
                Task task = new SaveTask(getEntitiesForSaving());
                task.setName("myRunningSaveTask");
                myRunningSaveTask = task;
                task.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError e1) {
                    Log.e("LocationRepository, myRunningSaveTask.start(), OutOfMemory");
                }
            } else {
                myRunningSaveTask = null;
                Log.i(LOG_TAG, "save finished");
            }
        }
    };

    /**
     * Main thread only. Returns every flagged entity and clears its flag; with nothing flagged,
     * the list is empty and SaveTask writes an empty array.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        Assertions.assertMainThread();
        List<LocationEntity> result = new ArrayList<>();
        for (LocationEntity entity : myEntityMap.values()) {
            if (entity.savePending) {
                result.add(entity);
                entity.savePending = false;
            }
        }

        return result;
    }

    /**
     * True only when the location table has no rows.
     */
    public static boolean migrationFromOptionsNeeded() {
        LocationDao dao = OptionsDatabase.geti().locationDao();
        return dao.getCount() == 0;
    }

    /**
     * Database thread only. Writes one new entity per info in the collection, stored under the
     * normalized id but looked up by the original key.
     */
    public void storeLocationInfosToDb() {
        Assertions.assertDatabaseThread();
        Log.i(LOG_TAG, "storeLocationInfosToDb");
        Map<String, LocationInfo> infos = LocationInfoCollection.getInstance().getInfos();
        List<LocationEntity> entityList = new ArrayList<>(infos.size());
        for (String id : infos.keySet()) {
            String cleanId = LocationIds.normalizeId(id);
            Log.infof(LOG_TAG, "storeLocationInfosToDb: storing %s", cleanId);
            LocationEntity entity = new LocationEntity();
            entity.locationId = cleanId;
            entity.locationInfo = LocationInfoCollection.getInstance().findInfo(id);
            entityList.add(entity);
        }
        LocationEntity[] entities = new LocationEntity[entityList.size()];
        entityList.toArray(entities);
        LocationDao dao = OptionsDatabase.geti().locationDao();
        dao.insertAll(entities);
    }

    private void readLocationInfosFromDb(LocationDao dao) throws JSONException {
        // A later row with the same locationId replaces an earlier one in the map, so each id is
        // applied once.
        List<LocationEntity> entityList = dao.getAll();
        Map<String, LocationInfo> map = new HashMap<>();
        for (int i = 0, l = entityList.size(); i < l; i++) {
            LocationEntity entity = entityList.get(i);
            map.put(entity.locationId, entity.locationInfo);
        }

        // HashMap order is unspecified, so a child may come before its parent city. In that case
        // the city is added from the map first. When the city's own entry comes up, the findInfo
        // check skips adding it again, but it still gets the thread controller.
        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            String id = entry.getKey();
            LocationInfo info = entry.getValue();
            // Rows whose info has no id are reported and skipped, and the loop continues.
            if (info.getId() == null) {
                ErrorReporter.setTag("locationId", id);
                ErrorReporter.setTag("info.toString()", info.toString());
                ErrorReporter.captureException(new IllegalStateException("info.id is null"));
                continue;
            }
            LocationServerInfo serverInfo = info.getServer();
            if (serverInfo.hasParentCity()) {
                String cityId = LocationIds.normalizeId(serverInfo.getParentCityId());
                if (LocationInfoCollection.getInstance().findInfo(cityId) == null) {
                    LocationInfo cityInfo = map.get(cityId);
                    if (cityInfo == null) {
                        ErrorReporter.setTag("id", id);
                        ErrorReporter.setTag("cityId", cityId);
                        ErrorReporter.captureException(new IllegalStateException("cityInfo missing"));
                        // Only this row is skipped; the others and the default-location step
                        // below still run.
                        continue;
                    }
                    LocationInfoCollection.getInstance().addInfo(cityInfo);
                }
            }
            // An info already in the collection is kept and the stored copy is not added, though
            // the copy still receives the thread controller below.
            if (LocationInfoCollection.getInstance().findInfo(id) == null) {
                LocationInfoCollection.getInstance().addInfo(info);
            }
            info.setThreadController(Platform.get().threads);
        }

        // Oxford is always added when the database does not contain it
        if (!map.containsKey("gn:2640729")) {
            String json = "        {\n" +
                "            \"landscape\": \"com.yowindow.village\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:2640729\",\n" +
                "                \"name\": \"Oxford\",\n" +
                "                \"path\": \"2635167/6269131/2640729\",\n" +
                "                \"latitude\": \"51.75\",\n" +
                "                \"longitude\": \"-1.26\",\n" +
                "                \"e_time_zone\": \"01:00\",\n" +
                "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                "                \"icao\": \"EGTK\",\n" +
                "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                "            }\n" +
                "        }";
            JsonObject node = JsonParser.parse(json).getJsonObject();
            LocationInfo info = new LocationInfo(null);
            info.setThreadController(Platform.get().threads);
            // The embedded record's server id matches the key checked above. A false result from
            // loadFromJson throws, so the default is never added half-loaded.
            boolean ok = info.loadFromJson(node);
            if (!ok) {
                throw new RuntimeException("oxford data are broken");
            }
            LocationInfoCollection.getInstance().addInfo(info);
        }
    }

    /**
     * Each call starts its own BackgroundTask that deletes the given rows in one DAO call.
     */
    private void deleteEntitiesAsync(List<LocationEntity> list) {
        new BackgroundTask() {

            @Override
            protected void doRun() {
                Log.infof(LOG_TAG, "DeleteTask: run count %d", list.size());
                LocationEntity[] array = new LocationEntity[list.size()];
                list.toArray(array);
                OptionsDatabase.geti().locationDao().delete(array);
                Log.i(LOG_TAG, "DeleteTask: finished");
            }
        }.start();
    }

    /**
     * Removes the entity from memory only. The listener is detached when one is registered, which
     * putEntity ensures for every stored entity.
     */
    private void removeEntity(LocationEntity entity) {
        Log.infof(LOG_TAG, "removeEntity: %s", entity.locationId);
        myEntityMap.remove(entity.locationId);
        EventListener listener = myInfoListeners.remove(entity.locationId);
        if (listener != null) entity.locationInfo.changeEvent.remove(listener);
    }
}
