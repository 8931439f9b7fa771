/*
 * Loads the settings JSON from one file into memory and writes it back whole through a deferred
 * save action. open replaces the single instance, and a missing file gives an empty object. A file
 * that can't be read or parsed makes open throw IllegalStateException. getRead and getWrite both
 * return that instance with its live JSONObject, so callers change the JSON in place and then call
 * invalidate to schedule the save.
 */
package yo.lib.model.repository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.DeferredAction;

/** The settings JSON, kept in one file. invalidate() saves it soon, after onBeforeSave. */
public class Options {
    private static Options instance;
    public final Signal<Event> onBeforeSave = new Signal<>();
    private final File file;
    private final JSONObject json;
    private final DeferredAction saveAction = new DeferredAction(this::save, "Options.save");

    private Options(File file) throws IOException, JSONException {
        this.file = file;
        json = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    public static Options open(File file) {
        try {
            instance = new Options(file);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Options can't be read from " + file, e);
        }
        return instance;
    }

    public static Options getRead() {
        return instance;
    }

    public static Options getWrite() {
        return instance;
    }

    public JSONObject getJson() {
        return json;
    }

    public void invalidate() {
        saveAction.invalidate();
    }

    public void save() {
        // Listeners can still edit the JSON here, since it is serialized only after the dispatch.
        onBeforeSave.dispatch(null);
        try {
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Options can't be written to " + file, e);
        }
    }
}
