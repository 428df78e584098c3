/*
 * Static entry points for drives, schedules, vehicles, groups, regions and organizations. Each one
 * wraps a single ContextEngine call in an EngOp. Calls that report completion go through
 * EngineManager.CkDispatch, and queries go through CkQry; both throw IllegalArgumentException for
 * a null handler and report ENGINE_NOT_INITIALIZED when no engine is active. Domain objects cross
 * to the engine as ToJsonStr JSON, integer ids, or UUID strings. CurrentOverrides and
 * CurrentScheduleStates are the exceptions: they call CkDo directly and return a map.
 */
package com.mivaren.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FleetManager {
  private static final String TAG = "FleetManager";

  /**
   * The drive is serialized to JSON, and the caller's listener is passed to the engine, which
   * reports the result on it.
   */
  public static void PutDrive(final Drive d, final CompletionListener h) {
    EngineManager.CkDispatch(h, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.PutTrip(d.ToJsonStr(), h);
      }
    });
  }

  public static void GetDriveScoreReports(
      final QueryHandler<ArrayList<DrivingScoreReport>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryScores(hndlr);
      }
    });
  }

  /**
   * ToJsonStr runs twice, once for the log and once for the engine call.
   */
  public static void SetSchedule(final Schedule schedule,
                                 final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        Diag.d(TAG, "Sending schedule of " + schedule.ToJsonStr() + " to eng");
        eng.PutSchedule(schedule.ToJsonStr(), hndlr);
      }
    });
  }

  /**
   * The override is keyed by the organization's integer id and a schedule name.
   */
  public static void OverrideSchedule(final Organization org, final String name,
                                     final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.OverrideSchedule(org.Id(), name, hndlr);
      }
    });
  }

  /**
   * Clears the override for the given organization id.
   */
  public static void ClearScheduleOverride(final Organization org,
                                         final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.ClearScheduleOverride(org.Id(), hndlr);
      }
    });
  }

  public static void GetExpectedSchedules(
      final QueryHandler<ArrayList<Schedule>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryExpectedSchedules(hndlr);
      }
    });
  }

  public static void GetSchedules(
      final QueryHandler<ArrayList<Schedule>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QuerySchedules(hndlr);
      }
    });
  }

  public static void GetScheduleOverrides(
      final QueryHandler<ArrayList<ScheduleOverride>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryOverrides(hndlr);
      }
    });
  }

  /**
   * The engine fills the map passed in while the read lock is held. With no engine, or when
   * activation is refused, the caller receives an empty map and cannot tell this apart from there
   * being no overrides.
   */
  public static Map<Integer, String> CurrentOverrides() {
    final Map<Integer, String> overrides = new HashMap<Integer, String>();
    EngineManager.CkDo(new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.GetOverrides(overrides);
      }
    });
    return overrides;
  }

  /**
   * Same pattern as CurrentOverrides; the map here receives schedule states from
   * QueryScheduleStates.
   */
  public static Map<Integer, String> CurrentScheduleStates() {
    final Map<Integer, String> overrides = new HashMap<Integer, String>();
    EngineManager.CkDo(new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryScheduleStates(overrides);
      }
    });
    return overrides;
  }

  public static void QueryVehicles(
      final QueryHandler<ArrayList<Vehicle>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryVehicles(hndlr);
      }
    });
  }

  public static void QueryVehicleClasses(
      final QueryHandler<ArrayList<VehicleClass>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.QueryVehicleClasses(hndlr);
      }
    });
  }

  /**
   * Title and details are passed to the engine as plain strings.
   */
  public static void SendAlert(final String title, final String details,
                               final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.SendAlert(title, details, hndlr);
      }
    });
  }

  public static void AddVehicle(final Vehicle vehicle,
                                final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        vehicle.ToJsonStr();
        eng.AddVehicle(vehicle.ToJsonStr(), hndlr);
      }
    });
  }

  public static void SetCurrVehicle(final Vehicle vehicle,
                                    final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        vehicle.ToJsonStr();
        eng.SetCurrVehicle(vehicle.ToJsonStr(), hndlr);
      }
    });
  }

  public static void QueryGroups(final QueryHandler<ArrayList<Group>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.GetGroups(hndlr);
      }
    });
  }

  /**
   * Joins by the token string; no local validation of the token is done.
   */
  public static void JoinGroup(final String groupToken,
                               final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.JoinGroup(groupToken, hndlr);
      }
    });
  }

  /**
   * Both UUIDs cross to the engine in their standard string form.
   */
  public static void AssociateVehicleWithDrive(final UUID vehicleId,
                                               final UUID driveId,
                                               final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.PutTripVehiclePersonal(vehicleId.toString(), driveId.toString(),
                                   hndlr);
      }
    });
  }

  public static void RemoveVehicleDriveAssociation(final UUID vehicleId,
                                                   final UUID driveId,
                                                   final CompletionListener h) {
    EngineManager.CkDispatch(h, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.DelTripVehiclePersonal(vehicleId.toString(), driveId.toString(),
                                   h);
      }
    });
  }

  /**
   * Only the group's integer id is sent; its other fields are not used.
   */
  public static void LeaveGroup(final Group grp,
                                final CompletionListener hndlr) {
    EngineManager.CkDispatch(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.LeaveGroup(grp.Id(), hndlr);
      }
    });
  }

  public static void GetRegions(final QueryHandler<ArrayList<Region>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.GetRegionList(hndlr);
      }
    });
  }

  public static void QueryOrgs(
      final QueryHandler<ArrayList<Organization>> hndlr) {
    EngineManager.CkQry(hndlr, new EngineManager.EngOp() {
      @Override
      public void Do(ContextEngine eng) {
        eng.GetOrganizations(hndlr);
      }
    });
  }
}
