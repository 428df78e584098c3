/*
 * Wraps a native engine, loaded from the "engine" library, behind package-private Java methods.
 * The constructor hands the class loader, Pal, Data, auth manager, debug flag and a
 * CompletionListener to CreateNtvEng, and Stop releases the native engine through DestroyNtvEng.
 * Nearly every other operation is a native method that takes string or numeric arguments plus a
 * QueryHandler or CompletionListener for its outcome. A few return their value directly, and the
 * upload delays come in overloaded pairs.
 */
package com.mivaren.context;

import com.mivaren.pal.Pal;

import java.util.ArrayList;
import java.util.Map;

public class ContextEngine {
    private static final String LOG_AREA = "JavaContextEngine";
    /**
     * Java code here never reads or writes this value after its initial 0. JNI code that looks
     * fields up by name and type would stop finding it if it were renamed or retyped.
     */
    private long comMivarenSharedPtrWpr = 0; // this variable is used by the cpp layer. DO NOT TOUCH

    static {
        // Runs once when the class is first initialised. The native methods below are therefore
        // bound before any constructor or static native, such as RegisterDiagListener, can be
        // called. A missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("engine");
    }

    /**
     * The native engine is built inside CreateNtvEng. statusCb is not called from Java here; it is
     * handed to native code along with the other arguments.
     */
    ContextEngine(ClassLoader classLoader, Pal pal, Data data, Engine.AuthMgr authMgr, boolean debug, CompletionListener statusCb) {
        Diag.d(LOG_AREA, "Building CE");
        CreateNtvEng(classLoader, pal, data, authMgr, debug, statusCb);
        Diag.d(LOG_AREA, "CE built");
    }

    private native void CreateNtvEng(ClassLoader classLoader, Pal pal, Data data, Engine.AuthMgr authMgr, boolean debug, CompletionListener cb);
    private native void DestroyNtvEng();
    static native void RegisterDiagListener(LogLstnr dl);
    static native void UnregisterDiagListener(LogLstnr dl);
    static native void NtvLog(char sev, String system, String message);

    /**
     * Stop is the only Java caller of DestroyNtvEng, making it the counterpart of the
     * constructor's CreateNtvEng.
     */
    void Stop() { DestroyNtvEng(); }

    native void QueryVehicleClasses(QueryHandler<ArrayList<VehicleClass>> onFailure);

    native void QueryVehicles(QueryHandler<ArrayList<Vehicle>> handler);

    native void AddVehicle(String vehicleStr, CompletionListener completionListener);

    native void DelVehicle(String vehicleId, CompletionListener completionListener);

    native void SetCurrVehicle(String vehicleId, CompletionListener completionListener);

    native void QueryScores(QueryHandler<ArrayList<DrivingScoreReport>> handler);

    native ArrayList<Drive> QueryActiveManualTrips();

    native void QueryTrips(long from, long to, int limit, QueryHandler<ArrayList<Drive>> handler);

    native void QueryLocations(long from, long to, int limit, QueryHandler<ArrayList<Location>> handler);

    native void QuerySchedules(QueryHandler<ArrayList<Schedule>> handler);

    native void QueryExpectedSchedules(QueryHandler<ArrayList<Schedule>> handler);

    native void PutSchedule(String scheduleStr, CompletionListener completionListener);

    native void DelSchedule(String scheduleId, CompletionListener completionListener);

    native void SendAlert(String priority, String message, CompletionListener completionListener);

    native void QueryScheduleStates(Map<Integer,String> completionListener);

    native void OverrideSchedule(int scheduleId, String state, CompletionListener completionListener);

    native void ClearScheduleOverride(int scheduleId, CompletionListener completionListener);

    native void QueryOverrides(QueryHandler<ArrayList<ScheduleOverride>> handler);

    native void GetOverrides(Map<Integer,String> handler);

    native void PutDevice(String deviceStr, CompletionListener completionListener);

    native void LeaveGroup(int groupId, CompletionListener completionListener);

    native void JoinGroup(String groupId, CompletionListener completionListener);

    native void GetGroups(QueryHandler<ArrayList<Group>> onFailure);

    native void GetOrganizations(QueryHandler<ArrayList<Organization>> onFailure);

    native void StopManualTrip(String driveId);

    native String StartManualTrip();

    native void RegisterActivityListener(int context, boolean enable, ActivityListener actLsnr);

    native void UnregisterActivityListener(boolean useNewMechanism, ActivityListener actLsnr);

    native void RegisterLomaListener(LocationListener lsnr);

    native void UnregisterLomaListener(LocationListener lsnr);

    native void PutTripVehiclePersonal(String driveId, String vehicleId, CompletionListener completionListener);

    native void DelTripVehiclePersonal(String driveId, String vehicleId, CompletionListener completionListener);

    native void GetRegionList(QueryHandler<ArrayList<Region>> handler);

    native void PutTrip(String tripStr, CompletionListener completionListener);

    native void TagTrip(String driveId, String tags, CompletionListener completionListener);

    /**
     * The getter and setter share one name and differ only by arity: the no-argument form returns
     * an int and the other takes one. TripUpdateUploadDelay and InitialTripUploadDelay follow the
     * same pattern.
     */
    native int WifiUploadDelay();

    native void WifiUploadDelay(int delay);

    native boolean LockActivation();

    native void UnlockActivation();

    native int TripUpdateUploadDelay();

    native void TripUpdateUploadDelay(int delay);
    native int InitialTripUploadDelay();

    native void InitialTripUploadDelay(int delay);
}
