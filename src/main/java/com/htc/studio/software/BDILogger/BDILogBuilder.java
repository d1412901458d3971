/*
 * Assembles one BDIPayload through a fluent builder. A static factory, createEvent or createError,
 * starts the payload with either an event or an error. Chained add methods then attach screen,
 * user, referrer, attributes, experiments, data, location and timing. build() wraps the result in
 * a BDILog. Most add methods fill a fresh sub-builder with only the non-null arguments, then store
 * the built message into the shared mPayload. The three list fields are capped, and build()
 * rejects payloads whose serialized size exceeds ULoggerConstants.MAX_BDILOG_SIZE.
 */
package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.Attribute;
import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Data;
import com.htc.studio.bdi.log.Event;
import com.htc.studio.bdi.log.Experiment;
import com.htc.studio.bdi.log.Location;
import com.htc.studio.bdi.log.Referrer;
import com.htc.studio.bdi.log.Screen;
import com.htc.studio.bdi.log.User;

import java.util.ArrayList;

public class BDILogBuilder {
    /**
     * The caps are checked against the current list size before each add. With 64 attributes
     * already present, size() < 64 is false, so a 65th attribute is not added and is reported
     * instead.
     */
    private final int MAX_ATTRIBUTE_COUNT = 64;
    private final int MAX_DATA_COUNT = 64;
    private final int MAX_EXPERIMENT_COUNT = 10;
    /**
     * Every add method mutates this one builder, so calls on the same BDILogBuilder accumulate
     * into a single payload.
     */
    private BDIPayload.Builder mPayload;

    /**
     * Private so that a builder can only be obtained from createEvent or createError, which
     * guarantees the payload starts with an event or an error.
     */
    private BDILogBuilder() {
        this.mPayload = new BDIPayload.Builder();
    }

    /**
     * The size check serializes the current payload. An oversized log is reported through
     * Log.throwException, and null is returned if that call comes back.
     */
    public BDILog build() {
        Log.dDebug("BDILogBuilder.build()");
        if (ULoggerConstants.MAX_BDILOG_SIZE < this.mPayload.build().getSerializedSize()) {
            Log.throwException("This BDILog is too large to send. Please make it smaller. BDILog size limitation is 10240 bytes. Current log size=" + this.mPayload.build().getSerializedSize() + " bytes");
            return null;
        }
        return new BDILog(this.mPayload);
    }

    /**
     * Event carrying a single integer value. The x/y/z fields are passed as null, so they stay
     * unset.
     */
    public static BDILogBuilder createEvent(String category, String action, String label, Long value) {
        Log.dDebug("BDILogBuilder.createEvent(), " + category + "," + action + "," + label + ", value=" + value);
        BDILogBuilder batchBuilder = new BDILogBuilder();
        batchBuilder.addEventPayload(category, action, label, value, null, null, null);
        return batchBuilder;
    }

    /**
     * Event carrying up to three double values. The integer value is passed as null and stays
     * unset.
     */
    public static BDILogBuilder createEvent(String category, String action, String label, Double vX, Double vY, Double vZ) {
        Log.dDebug("BDILogBuilder.createEvent(), " + category + "," + action + "," + label + ", x=" + vX + ", y=" + vY + ", z=" + vZ);
        BDILogBuilder batchBuilder = new BDILogBuilder();
        batchBuilder.addEventPayload(category, action, label, null, vX, vY, vZ);
        return batchBuilder;
    }

    /**
     * Starts a log whose payload is an error instead of an event. Such a builder later refuses
     * addError().
     */
    public static BDILogBuilder createError(String level, String reason, String exception, String stacktrack) {
        Log.dDebug("BDILogBuilder.createError(), level=" + level + ", reason=" + reason + ", exception=" + exception + ", stacktrack=" + stacktrack);
        BDILogBuilder batchBuilder = new BDILogBuilder();
        batchBuilder.addErrorPayload(level, reason, exception, stacktrack);
        return batchBuilder;
    }

    /**
     * Category and action are required. Label and all value fields are optional and are set only
     * when non-null.
     */
    private void addEventPayload(String category, String action, String label, Long value, Double vX, Double vY, Double vZ) {
        Event.Builder event = new Event.Builder();
        if (category != null) {
            event.category(category);
        } else {
            Log.throwException("Error: addEventPayload(). category can't be null.");
        }
        if (action != null) {
            event.action(action);
        } else {
            Log.throwException("Error: addEventPayload(). action can't be null.");
        }
        if (label != null) {
            event.label(label);
        }
        if (value != null) {
            event.value(value);
        }
        if (vX != null) {
            event.valuex(vX);
        }
        if (vY != null) {
            event.valuey(vY);
        }
        if (vZ != null) {
            event.valuez(vZ);
        }
        // Sets the payload's event field, replacing any event set before.
        this.mPayload.event(event.build());
    }

    /**
     * Level is required, while reason, exception and stack trace are optional. The result is
     * stored in the payload's single error field.
     */
    private void addErrorPayload(String level, String reason, String exception, String stacktrack) {
        com.htc.studio.bdi.log.Error.Builder error = new com.htc.studio.bdi.log.Error.Builder();
        if (level != null) {
            error.level(level);
        } else {
            Log.throwException("Error: addErrorPayload(). level can't be null.");
        }
        if (reason != null) {
            error.reason(reason);
        }
        if (exception != null) {
            error.exception(exception);
        }
        if (stacktrack != null) {
            error.stacktrace(stacktrack);
        }
        this.mPayload.error(error.build());
    }

    public BDILogBuilder addScreen(String view, String fragment, String widget) {
        Screen.Builder screen = new Screen.Builder();
        if (view != null) {
            screen.view(view);
        }
        if (fragment != null) {
            screen.fragment(fragment);
        }
        if (widget != null) {
            screen.widget(widget);
        }
        // The new client builder is seeded from the existing client message, so other client
        // fields already set are kept and only the screen is replaced.
        ClientPayload.Builder clientPayload = new ClientPayload.Builder(this.mPayload.client);
        clientPayload.screen(screen.build());
        this.mPayload.client(clientPayload.build());
        return this;
    }

    public BDILogBuilder addUser(String id, String name, String email, String provider) {
        User.Builder user = new User.Builder();
        if (id != null) {
            user.id(id);
        }
        if (name != null) {
            user.name(name);
        }
        if (email != null) {
            user.email(email);
        }
        if (provider != null) {
            user.provider(provider);
        }
        // Replaces any user set by an earlier call. Null arguments leave the matching user field
        // unset.
        this.mPayload.user(user.build());
        return this;
    }

    public BDILogBuilder addReferrerUser(String id, String name, String email, String provider) {
        User.Builder user = new User.Builder();
        if (id != null) {
            user.id(id);
        }
        if (name != null) {
            user.name(name);
        }
        if (email != null) {
            user.email(email);
        }
        if (provider != null) {
            user.provider(provider);
        }
        // Seeding from the existing referrer keeps any referrer data added by addReferrerData.
        // Only the referrer user is replaced.
        Referrer.Builder referrer = new Referrer.Builder(this.mPayload.referrer);
        referrer.user(user.build());
        this.mPayload.referrer(referrer.build());
        return this;
    }

    public BDILogBuilder addReferrerData(String uri, String type, String provider, String impid, String expid) {
        Data.Builder data = fillData(uri, type, provider, impid, expid);
        // Same merge as addReferrerUser: an existing referrer user is kept and only the referrer
        // data is replaced.
        Referrer.Builder referrer = new Referrer.Builder(this.mPayload.referrer);
        referrer.data(data.build());
        this.mPayload.referrer(referrer.build());
        return this;
    }

    public BDILogBuilder addAttribute(String label, String extra) {
        Attribute.Builder attribute = new Attribute.Builder();
        if (label != null) {
            attribute.label(label);
        }
        if (extra != null) {
            attribute.extra(extra);
        }
        // The attribute list is created lazily on the first add, so it stays null when no
        // attribute is added.
        if (this.mPayload.attr == null) {
            this.mPayload.attr(new ArrayList<>());
        }
        if (this.mPayload.attr.size() < MAX_ATTRIBUTE_COUNT) {
            this.mPayload.attr.add(attribute.build());
        } else {
            Log.throwException("Error: add too many Attributes!! The max count of Attribute is 64");
        }
        return this;
    }

    /**
     * Appends to the experiment list, which is created lazily and capped at MAX_EXPERIMENT_COUNT
     * (10). An add beyond the cap is reported and dropped.
     */
    public BDILogBuilder addExperiment(String id, String group) {
        Experiment.Builder exp = new Experiment.Builder();
        if (id != null) {
            exp.id(id);
        }
        if (group != null) {
            exp.group(group);
        }
        if (this.mPayload.exp == null) {
            this.mPayload.exp(new ArrayList<>());
        }
        if (this.mPayload.exp.size() < MAX_EXPERIMENT_COUNT) {
            this.mPayload.exp.add(exp.build());
        } else {
            Log.throwException("Error: add too many Experiments!! The max count of Experiment is 10");
        }
        return this;
    }

    /**
     * Appends one Data entry built by fillData to a lazily created list capped at MAX_DATA_COUNT
     * (64).
     */
    public BDILogBuilder addData(String uri, String type, String provider, String impid, String expid) {
        Data.Builder data = fillData(uri, type, provider, impid, expid);
        if (this.mPayload.data == null) {
            this.mPayload.data(new ArrayList<>());
        }
        if (this.mPayload.data.size() < MAX_DATA_COUNT) {
            this.mPayload.data.add(data.build());
        } else {
            Log.throwException("Error: add too many Datas!! The max count of Data is 64");
        }
        return this;
    }

    /**
     * Shared by addData and addReferrerData, so both build Data messages the same way. Null
     * arguments leave the matching fields unset.
     */
    private Data.Builder fillData(String uri, String type, String provider, String impid, String expid) {
        Data.Builder data = new Data.Builder();
        if (uri != null) {
            data.uri(uri);
        }
        if (type != null) {
            data.type(type);
        }
        if (provider != null) {
            data.provider(provider);
        }
        if (impid != null) {
            data.impid(impid);
        }
        if (expid != null) {
            data.expid(expid);
        }
        return data;
    }

    /**
     * Replaces any earlier location. Coordinates and range are optional and are set only when
     * non-null.
     */
    public BDILogBuilder addLocation(Double lat, Double lng, Double range) {
        Location.Builder location = new Location.Builder();
        if (lat != null) {
            location.lat(lat);
        }
        if (lng != null) {
            location.lng(lng);
        }
        if (range != null) {
            location.range(range);
        }
        this.mPayload.location(location.build());
        return this;
    }

    public BDILogBuilder addTiming(long time) {
        // Writes the builder's timing field directly, overwriting any earlier value.
        this.mPayload.timing = time;
        return this;
    }

    /**
     * Only a builder with no error yet accepts this call, which means only builders from
     * createEvent. The added error gets the fixed level "Error", and the given text becomes its
     * reason.
     */
    public BDILogBuilder addError(String error) {
        if (this.mPayload.error != null) {
            Log.throwException("Error: The BDILog created by createError can NOT call addError(). Only the BDILog created by creatEvent() can do addError().");
        } else {
            addErrorPayload("Error", error, null, null);
        }
        return this;
    }
}
