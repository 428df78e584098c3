package com.mivaren.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Interact with and obtain information about a user's Activities.
 */
public class ActivityManager {

  /**
   * Begin tracking a manual trip.
   * @return uuid of manual trip if successful, null otherwise.
   */
  public static UUID StartManualTrip() {

    String tid = EngineManager.CkDoString(new EngineManager.StringEngOp() {
      @Override
      public String Do(ContextEngine eng) {
        return eng.StartManualTrip();
      }
    });

    // Null means the engine returned no trip id; any other value must be a valid UUID string or
    // fromString throws.
    return tid == null ? null : UUID.fromString(tid);

  }

  /**
   * Stop a manual trip.
   * @param id UUID of the manual trip to stop.
   */
  public static void StopManualTrip(final UUID id) {

    EngineManager.CkDo(new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        // id must be non-null; it is dereferenced only when the operation runs, not when it is
        // queued.
        eng.StopManualTrip(id.toString());
      }
    });
  }

  /**
   * Register to receive trip/activity updates.
   * @param lstnr ActivityListener that will be notified when a trip/activity gets updated.
   */
  public static void RegisterDriveListener(final ActivityListener lstnr) {

    // Null is rejected here, before anything reaches the engine.
    if (lstnr == null) {
      throw new IllegalArgumentException("Listener is null");
    }

    EngineManager
        .RegisterActivityListener(
            34,
            lstnr);
  }

  /**
   * How long to wait after a trip finishes to warrant that it should be uploaded.
   */
  public static int InitialTripUploadDelay() {

    return EngineManager.CkDoInt(new EngineManager.IntEngOp() {
      @Override
      public int Do(ContextEngine eng) {
        return eng.InitialTripUploadDelay();
      }
    });

  }

  /**
   * Set how long to wait after a trip finishes to warrant that it should be uploaded.
   */
  public static void InitialTripUploadDelay(final int newDelay) {

    EngineManager.CkDo(new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.InitialTripUploadDelay(newDelay);
      }
    });
  }

  /**
   * Tag a drive with contextual information.
   * @param did uuid of drive to update.
   * @param context Contextual information to add to the drive.
   * @param listener CompletionListener indicating the result of the attempt to update the drive.
   */
  public static void TagDrive(final UUID did, final String context,
      final CompletionListener listener) {

    EngineManager.CkDispatch(listener, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        // did must be non-null; like the other ids it is dereferenced only inside the operation.
        eng.TagTrip(did.toString(), context, listener);
      }
    });

  }

  /**
   * Get a list of drives from start to end.
   * @param start Start time to look for drives.
   * @param end End time to look for drives.
   * @param limit Maximum number of drives to return.
   * @param handler QueryHandler of drives.
   */
  public static void GetDrives(final Date start, final Date end, final int limit,
      final QueryHandler<ArrayList<Drive>> handler) {

    EngineManager.CkQry(handler, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        // Dates go to the engine as epoch milliseconds; both must be non-null, because getTime
        // runs inside the operation.
        eng.QueryTrips(start.getTime(), end.getTime(), limit, handler);
      }
    });

  }

  /**
   * Get a list of drives within the provided date range.
   * @param start Start time to look for drives.
   * @param end End time to look for drives.
   * @param handler QueryHandler of drives.
   */
  public static void GetDrives(Date start, Date end, final QueryHandler<ArrayList<Drive>> handler) {
    // Integer.MAX_VALUE as the limit puts no practical cap on the number of drives.
    GetDrives(start, end, Integer.MAX_VALUE, handler);
  }

  /**
   * Get a list of manual trips that are still in progress.
   * @return List of all manual trips that are still in progress.
   */
  @SuppressWarnings("unchecked")
  public static ArrayList<Drive> ActiveManualDrives() {

    // Only the ArrayList part of the cast is checked; element types are not, so a wrong element
    // type fails later where it is read as a Drive.
    return (ArrayList<Drive>) EngineManager.CkDoObject(new EngineManager.ObjectEngOp() {
      @Override
      public Object Do(ContextEngine eng) {
        return eng.QueryActiveManualTrips();
      }
    });

  }

  /**
   * Unregister a listener previously registered with {@link #RegisterDriveListener(ActivityListener)}.
   * @param lstnr ActivityListener that was previously registered.
   */
  public static void UnregisterDriveListener(final ActivityListener lstnr) {

    // The same null rule applies as for registration.
    if (lstnr == null) {

      throw new IllegalArgumentException("Listener is null");

    }

    EngineManager.UnregisterActivityListener(lstnr);

  }

  /**
   * How long to wait after a trip updates to warrant that it should be updated in the backend.
   */
  public static int TripUpdateUploadDelay(){

    return EngineManager.CkDoInt(new EngineManager.IntEngOp() {
      @Override
      public int Do(ContextEngine eng) {

        return eng.TripUpdateUploadDelay();

      }
    });

  }

  /**
   * How long to wait after a trip updates to warrant that it should be updated in the backend.
   */
  public static void TripUpdateUploadDelay(final int newDelay) {

    // The int-argument overload sets the delay that the no-argument overload reads.
    EngineManager.CkDo(new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.TripUpdateUploadDelay(newDelay);
      }
    });

  }

}
