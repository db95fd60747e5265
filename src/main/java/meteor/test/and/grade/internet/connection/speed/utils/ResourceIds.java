/*
 * Looks up Android resource ids by name at runtime and keeps each result in a static map, so later
 * calls for the same name and resource class are answered from the map without asking Resources
 * again.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ResourceIds {
    private static Map<String, Integer> cache = new HashMap<>();

    public static int getResourceId(String name, Class<?> resIdClass, Context context) {
        // The resource type is the lower-cased simple name of the R inner class, e.g. R.drawable
        // gives "drawable".
        final String resourceType = resIdClass.getSimpleName().toLowerCase();

        Integer id = getCachedId(name, resIdClass);
        if (id != null) {
            return id;
        }

        id = lookupResourceId(name, resourceType, context);

        // Failed lookups are cached too, as 0 when getIdentifier finds nothing and -1 when it
        // throws, so they are not retried.
        cacheId(name, resIdClass, id);

        return id;
    }

    private static Integer getCachedId(String name, Class<?> resIdClass) {
        // The key is the name followed by the class simple name, e.g. "monster" with R.drawable
        // gives "monsterdrawable".
        String key = name + resIdClass.getSimpleName();
        return !cache.containsKey(key) ? null : cache.get(key);
    }

    private static void cacheId(String name, Class<?> resIdClass, int id) {
        cache.put(name + resIdClass.getSimpleName(), id);
    }

    private static int lookupResourceId(String name, String resourceType, Context context) {
        int id = -1;
        try {
            id = context.getResources().getIdentifier(name, resourceType, context.getPackageName());
        } catch (Exception e) {
            Logger.logExceptionWithMessage("ResourceFromString", "getResourceId", e);
        }

        return id;
    }
}
