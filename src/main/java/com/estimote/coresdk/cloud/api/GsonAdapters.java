/*
 * Converts SDK model types to and from the JSON strings or numbers used by the cloud API, as Gson
 * adapters to be registered on a GsonBuilder. Each adapter implements the raw JsonDeserializer,
 * whose deserialize returns Object and forwards to a typed fromJson, alongside a typed
 * JsonSerializer. Some adapters delegate to the model's own fromString/fromValue and
 * toString/asString. Others look names up in a pair of unmodifiable static maps built once in a
 * static block. The date adapter uses one fixed pattern and the conditional-broadcasting adapter
 * uses a fixed if-chain. Unknown input is handled per adapter: it either throws or becomes a
 * default constant.
 */
package com.estimote.coresdk.cloud.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.estimote.coresdk.cloud.model.BeaconColor;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.ItemCategory;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.Namespace;
import com.estimote.coresdk.cloud.model.NearableLevel;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.proximity.api.model.BeaconType;
import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class GsonAdapters {

    /**
     * Converts MeshType to and from a JSON string. Round-tripping works only as far as
     * MeshType.fromString accepts what MeshType.toString produces.
     */
    public static class IdentifierAdapter implements JsonDeserializer, JsonSerializer<MeshType> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // The raw deserializer interface gives deserialize an Object return type, so the typed
            // work lives in fromJson, which callers can also use directly.
            return fromJson(json, typeOfT, context);
        }

        public MeshType fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return MeshType.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(MeshType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    /**
     * Converts Namespace to and from a JSON string through Namespace.fromString and toString.
     */
    public static class NamespaceAdapter implements JsonDeserializer, JsonSerializer<Namespace> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public Namespace fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return Namespace.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(Namespace src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    /**
     * Converts java.util.UUID to and from its standard dashed string form.
     */
    public static class UuidAdapter implements JsonDeserializer, JsonSerializer<UUID> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public UUID fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // UUID.fromString accepts hex digits in either case. Malformed text raises
            // IllegalArgumentException, which is passed on as-is rather than as a
            // JsonParseException.
            return UUID.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
            // Always writes uppercase hex, so a UUID read as "0000abcd-..." is written back as
            // "0000ABCD-...".
            return new JsonPrimitive(src.toString().toUpperCase());
        }
    }

    /**
     * Converts EventType to and from a JSON string through EventType.fromString and toString.
     */
    public static class HexAdapter implements JsonDeserializer, JsonSerializer<EventType> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public EventType fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return EventType.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(EventType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    /**
     * Converts BeaconType using its lowercase wire value, for example "eddystone_eid" for
     * EDDYSTONE_EID.
     */
    public static class BeaconTypeAdapter implements JsonDeserializer, JsonSerializer<BeaconType> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public BeaconType fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // An unrecognised string does not fail here: BeaconType.fromValue turns it into
            // TYPE_UNSPECIFIED.
            return BeaconType.fromValue(json.getAsString());
        }

        @Override
        public JsonElement serialize(BeaconType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }


    /**
     * The 'Z' is a quoted literal, so no offset is read from or written to the text.
     * "2017-03-01T10:00:00.000Z" is taken as 10:00 in the formatter's time zone, which
     * is set to UTC.
     */
    public static class DateAdapter implements JsonDeserializer, JsonSerializer<Date> {
        /**
         * This one formatter is shared by every adapter instance and thread. SimpleDateFormat
         * keeps mutable state while parsing and formatting, so every use below is synchronized on
         * it.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // Runs once, before any parse or format. Without it the JVM's default zone would shift
            // every time read or written.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public Date fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                synchronized (dateFormat) {
                    // Text that doesn't fit the pattern raises ParseException and is rethrown as
                    // JsonParseException. For example, "2017-03-01T10:00:00Z" fails because it has
                    // no milliseconds.
                    return dateFormat.parse(json.getAsString());
                }
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            synchronized (dateFormat) {
                // Always writes UTC with the literal Z suffix, whatever zone the Date was first
                // parsed or created in.
                return new JsonPrimitive(dateFormat.format(src));
            }
        }
    }

    /**
     * Converts BeaconId through BeaconId.fromString for reading and asString for writing.
     */
    public static class SensorAdapter implements JsonDeserializer, JsonSerializer<BeaconId> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public BeaconId fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return BeaconId.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(BeaconId src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.asString());
        }
    }

    /**
     * Converts MacAddress through MacAddress.fromString for reading and asString for writing.
     */
    public static class PowerModeAdapter implements JsonDeserializer, JsonSerializer<MacAddress> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public MacAddress fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return MacAddress.fromString(json.getAsString());
        }

        @Override
        public JsonElement serialize(MacAddress src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.asString());
        }
    }

    /**
     * Converts Telemetry to and from a name, using the label field of each of the three registered
     * constants.
     */
    public static class BroadcastingSchemeAdapter implements JsonDeserializer, JsonSerializer<Telemetry> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(Telemetry scheme, Type typeOfSrc,
                                     JsonSerializationContext context) {
            return new JsonPrimitive(schemeToName.get((scheme)));
        }

        public Telemetry fromJson(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Unlike the other map-based adapters, an unknown name is rejected with
            // JsonParseException instead of being mapped to a default constant.
            if (!nameToScheme.containsKey(json.getAsString()))
                throw new JsonParseException("Unknown broadcasting scheme.");
            return nameToScheme.get(json.getAsString());
        }

        /**
         * Built once in the static block below and shared by all instances. Both maps are
         * read-only afterwards.
         */
        final static Map<String, Telemetry> nameToScheme;

        final static Map<Telemetry, String> schemeToName;

        static {
            Map<String, Telemetry> names = new HashMap<String, Telemetry>();
            // Keys come from each constant's own label field, so the JSON names follow the
            // Telemetry definitions.
            names.put(Telemetry.NEARABLE.label, Telemetry.NEARABLE);
            names.put(Telemetry.IBEACON.label, Telemetry.IBEACON);
            names.put(Telemetry.EDDYSTONE_URL.label, Telemetry.EDDYSTONE_URL);

            Map<Telemetry, String> schemes = new HashMap<Telemetry, String>();
            // The reverse map is built from the forward one, so the two directions always agree.
            // This holds because each name here maps to a distinct constant.
            for (String name : names.keySet())
                schemes.put(names.get(name), name);

            // The fields are package-visible, so the maps are wrapped as unmodifiable to keep
            // other code from changing the shared lookup.
            nameToScheme = Collections.unmodifiableMap(names);
            schemeToName = Collections.unmodifiableMap(schemes);
        }
    }

    /**
     * Converts BroadcastingScheme to and from the lowercase names registered below.
     */
    public static class ProfileAdapter implements JsonDeserializer,
            JsonSerializer<BroadcastingScheme> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(BroadcastingScheme profile,
                                     Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(profileToName.get(profile));
        }

        public BroadcastingScheme fromJson(JsonElement json,
                                           Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The lookup is case-sensitive and falls back to ESTIMOTE_DEFAULT. So "eddystone_uid"
            // gives EDDYSTONE_UID, while "EDDYSTONE_UID" or "ibeacon" give ESTIMOTE_DEFAULT.
            return nameToProfile.containsKey(json.getAsString())
                    ? nameToProfile.get(json.getAsString())
                    : BroadcastingScheme.ESTIMOTE_DEFAULT;
        }

        final static Map<String, BroadcastingScheme> nameToProfile;

        final static Map<BroadcastingScheme, String> profileToName;

        static {
            Map<String, BroadcastingScheme> names = new HashMap<String, BroadcastingScheme>();
            names.put("estimote", BroadcastingScheme.ESTIMOTE_DEFAULT);
            names.put("eddystone_uid", BroadcastingScheme.EDDYSTONE_UID);
            names.put("eddystone_url", BroadcastingScheme.EDDYSTONE_URL);

            Map<BroadcastingScheme, String> profiles = new HashMap<BroadcastingScheme, String>();
            // Each name maps to a distinct constant, so the reverse map is one-to-one. A second
            // name for an existing constant would make the written name depend on HashMap
            // iteration order.
            for (String name : names.keySet())
                profiles.put(names.get(name), name);

            nameToProfile = Collections.unmodifiableMap(names);
            profileToName = Collections.unmodifiableMap(profiles);
        }
    }

    /**
     * Converts ItemCategory to and from the lowercase names registered below.
     */
    public static class ItemCategoryAdapter implements JsonDeserializer,
            JsonSerializer<ItemCategory> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(ItemCategory category, Type typeOfSrc,
                                     JsonSerializationContext context) {
            return new JsonPrimitive(categoryToName.get(category));
        }

        public ItemCategory fromJson(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {
            // The lookup is case-sensitive. Any unregistered name, for example "Dog" or "lamp",
            // becomes UNKNOWN.
            return nameToCategory.containsKey(json.getAsString())
                    ? nameToCategory.get(json.getAsString())
                    : ItemCategory.UNKNOWN;
        }

        final static Map<String, ItemCategory> nameToCategory;

        final static Map<ItemCategory, String> categoryToName;

        static {
            Map<String, ItemCategory> names = new HashMap<String, ItemCategory>();
            names.put("all", ItemCategory.ALL);
            names.put("dog", ItemCategory.DOG);
            names.put("car", ItemCategory.CAR);
            names.put("fridge", ItemCategory.FRIDGE);
            names.put("bag", ItemCategory.BAG);
            names.put("bike", ItemCategory.BIKE);
            names.put("chair", ItemCategory.CHAIR);
            names.put("bed", ItemCategory.BED);
            names.put("door", ItemCategory.DOOR);
            names.put("shoe", ItemCategory.SHOE);
            names.put("generic", ItemCategory.GENERIC);
            // UNKNOWN has its own entry so that it serializes to "unknown" instead of having no
            // name in the reverse map.
            names.put("unknown", ItemCategory.UNKNOWN);

            Map<ItemCategory, String> categories = new HashMap<ItemCategory, String>();
            for (String name : names.keySet())
                categories.put(names.get(name), name);

            nameToCategory = Collections.unmodifiableMap(names);
            categoryToName = Collections.unmodifiableMap(categories);
        }
    }

    /**
     * Converts BeaconColor to and from short lowercase names. For example, "ice" maps to
     * ICY_MARSHMALLOW and "candy" to CANDY_FLOSS.
     */
    public static class ColorAdapter implements JsonDeserializer,
            JsonSerializer<BeaconColor> {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(BeaconColor color, Type typeOfSrc,
                                     JsonSerializationContext context) {
            return new JsonPrimitive(colorToName.get(color));
        }

        public BeaconColor fromJson(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {
            // Input is lowercased before the lookup, so "Mint" and "MINT" both give MINT_COCKTAIL.
            // The fixed Locale.US keeps names such as "ICE" or "LIQUORICE" from being lowercased
            // by another locale's rules, for example the Turkish dotless i. An unmatched name
            // becomes UNKNOWN.
            return nameToColor.containsKey(json.getAsString().toLowerCase(Locale.US))
                    ? nameToColor.get(json.getAsString().toLowerCase(Locale.US))
                    : BeaconColor.UNKNOWN;
        }

        final static Map<String, BeaconColor> nameToColor;

        final static Map<BeaconColor, String> colorToName;

        static {
            Map<String, BeaconColor> names = new HashMap<String, BeaconColor>();
            names.put("mint", BeaconColor.MINT_COCKTAIL);
            names.put("blueberry", BeaconColor.BLUEBERRY_PIE);
            names.put("ice", BeaconColor.ICY_MARSHMALLOW);
            names.put("beetroot", BeaconColor.SWEET_BEETROOT);
            names.put("lemon", BeaconColor.LEMON_TART);
            names.put("candy", BeaconColor.CANDY_FLOSS);
            names.put("vanilla", BeaconColor.VANILLA_JELLO);
            names.put("liquorice", BeaconColor.LIQUORICE_SWIRL);
            names.put("white", BeaconColor.WHITE);
            names.put("transparent", BeaconColor.TRANSPARENT);
            names.put("unknown", BeaconColor.UNKNOWN);

            // The reverse map is used for writing, so output is always the lowercase registered
            // name, for example "blueberry" for BLUEBERRY_PIE.
            Map<BeaconColor, String> colors = new HashMap<BeaconColor, String>();
            for (String name : names.keySet())
                colors.put(names.get(name), name);

            nameToColor = Collections.unmodifiableMap(names);
            colorToName = Collections.unmodifiableMap(colors);
        }
    }

    /**
     * Converts NearableLevel to and from a JSON number, not a string.
     */
    public static class TxPowerAdapter implements JsonDeserializer, JsonSerializer<NearableLevel> {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public NearableLevel fromJson(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
            // getAsInt expects a numeric value. The mapping from number to constant is left to
            // NearableLevel.fromValue.
            return NearableLevel.fromValue(json.getAsInt());
        }

        @Override
        public JsonElement serialize(NearableLevel fwVal, Type typeOfSrc,
                                     JsonSerializationContext context) {
            // Writes the constant's numeric level field, the same integer that fromJson reads
            // back.
            return new JsonPrimitive(fwVal.level);
        }
    }

    /**
     * Converts ConditionalBroadcasting to and from three fixed phrases.
     */
    public static class FlipModeAdapter implements JsonDeserializer,
            JsonSerializer<ConditionalBroadcasting> {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return fromJson(json, typeOfT, context);
        }

        public ConditionalBroadcasting fromJson(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {
            // The match ignores case, so "Flip To Stop" gives FLIP_TO_SLEEP and "motion only"
            // gives MOTION_ONLY. Anything else, including "off", an empty string or a misspelling,
            // gives OFF.
            return (("flip to stop").equalsIgnoreCase(json.getAsString()))
                    ? ConditionalBroadcasting.FLIP_TO_SLEEP
                    : (("motion only").equalsIgnoreCase(json.getAsString()))
                    ? ConditionalBroadcasting.MOTION_ONLY
                    : ConditionalBroadcasting.OFF;
        }

        @Override
        public JsonElement serialize(ConditionalBroadcasting flipModeVal, Type typeOfSrc,
                                     JsonSerializationContext context) {
            // Writes lowercase phrases. Every constant other than OFF and MOTION_ONLY is written
            // as "flip to stop", which fromJson maps back to FLIP_TO_SLEEP.
            return flipModeVal == ConditionalBroadcasting.OFF
                    ? new JsonPrimitive("off")
                    : flipModeVal == ConditionalBroadcasting.MOTION_ONLY
                    ? new JsonPrimitive("motion only")
                    : new JsonPrimitive("flip to stop");
        }
    }
}
