/*
 * Builds wrapper objects by reflection and remembers each one against the object it wraps, for a
 * single later lookup. Wrap(Foo.class, f) loads the class named Foo's full name plus Wrpr, calls
 * its public constructor taking exactly Foo with f, and stores f mapped to the new instance;
 * Unwrap(f) returns that instance and removes the entry, so a second Unwrap(f) returns null and
 * logs an error.
 */
package com.mivaren;

import com.mivaren.context.Diag;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Maps objects to their generated "Wrpr" wrapper instances.
 */
public class WrapperMapper {
  private static final String LOG_AREA = "WrapperMapper";

  /**
   * Guarded by synchronized blocks on itself in both methods; keys compare with equals and
   * hashCode.
   */
  private final HashMap<Object, Object> map = new HashMap<Object, Object>();

  @SuppressWarnings("unchecked")
  public <V> V Unwrap(V wrpr) {
    Diag.d(LOG_AREA, "Unwrapping " + wrpr);
    V value;
    synchronized (map) {
      value = (V) map.get(wrpr);
      map.remove(wrpr);
    }

    if (value == null) {
      Diag.e(LOG_AREA, "Couldn't find wrapped object");
    } else {
      Diag.d(LOG_AREA, "Found wrapped object");
    }

    return value;
  }

  @SuppressWarnings("unchecked")
  public <V> V Wrap(@SuppressWarnings("rawtypes") Class current, V wpr) {
    String packagePath = current.getName();
    V wrpr = null;
    try {
      Diag.d(LOG_AREA, "Creating wrapper class: " + packagePath + "Wrpr" + " for " + wpr);
      wrpr = (V) Class.forName(packagePath + "Wrpr")
          .getConstructor(current).newInstance(wpr);
    } catch (ClassNotFoundException e) {
      Diag.e(LOG_AREA, "Error wrapping", e);
    } catch (NoSuchMethodException e) {
      Diag.e(LOG_AREA, "Error wrapping", e);
    } catch (InvocationTargetException e) {
      Diag.e(LOG_AREA, "Error wrapping", e);
    } catch (InstantiationException e) {
      Diag.e(LOG_AREA, "Error wrapping", e);
    } catch (IllegalAccessException e) {
      Diag.e(LOG_AREA, "Error wrapping", e);
    }

    // Every reflection failure above leaves wrpr null, so nothing is stored and null is returned.
    if(wrpr != null){
      synchronized (map) {
        map.put(wpr, wrpr);
      }
    }else{
      Diag.e(LOG_AREA, "Failed to wrap");
    }
    return (V) wrpr;
  }
}
