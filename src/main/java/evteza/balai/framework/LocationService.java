/*
 * Tracks the device position from the GPS and network providers and keeps the single freshest
 * usable fix. onStart resets all state, registers a listener with each enabled provider and seeds
 * the fix from their cached positions. The two listeners then replace that fix as updates arrive
 * and call the onReceiveLocation hook. getLastKnownLocation hands the fix out only while it is
 * recent, and onStop unregisters the listeners and clears everything. The enabled flags record
 * which listeners onStart registered; the active flags record whether a provider reports
 * availability or has delivered a fix.
 */
package evteza.balai.framework;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationService
{
  private static final String TAG_NAME = "LocationService";
  /**
   * Maximum age in milliseconds, measured against the fix's own time, for getLastKnownLocation to
   * return a fix.
   */
  private static final int LAST_KNOWN_LOCATION_VALID_DURATION = 5 * 60 * 1000; // 5 min
  private static final int NETWORK_UPDATE_PERIOD = 12000; // 12 sec
  /**
   * Also the margin in milliseconds by which a network fix must be newer than the stored fix to
   * replace it while GPS is active.
   */
  private static final int GPS_UPDATE_PERIOD = 5000; // 5 sec
  
  private LocationManager locationMgr_ = null;
  private Location lastKnownLocation_ = null;
  
  private boolean location_GPS_enabled_;
  private boolean location_GPS_active_;
  private boolean location_Network_enabled_;
  private boolean location_Network_active_;
  
  private LocationListener gpsListener_ =
    new LocationListener()
    {
      @Override
      public void onLocationChanged(Location location)
      {
        if (location != null)
        {
          onReceiveLocation(0, location);
          // GPS fixes always replace the stored fix, whatever its source or age, and mark GPS
          // active even if no status callback has said so.
          lastKnownLocation_ = location;
          location_GPS_active_ = true;
        } // location != null
      } // onLocationChanged()
      
      @Override 
      public void onStatusChanged(String provider, int status, Bundle extras) 
      {
        // Any status other than AVAILABLE counts as inactive, which lets network fixes replace the
        // stored fix without waiting for the margin.
        location_GPS_active_ = (LocationProvider.AVAILABLE == status);
        if (!location_GPS_active_)
        {
          Log.w(TAG_NAME, "GPS location service not available!");
        }
        else
        {
          Log.v(TAG_NAME, "GPS location service is available");
        }
      } // onStatusChanged()
      
      @Override
      public void onProviderEnabled(String provider) {}
      
      @Override
      public void onProviderDisabled(String provider)
      {
        // Only the active flag drops; the listener stays registered and the enabled flag stays
        // set, so onStop still removes it.
        location_GPS_active_ = false;
      } // onProviderDisabled()
      
    }; // gpsListener_
    
  private LocationListener networkListener_ =
    new LocationListener()
    {
      @Override
      public void onLocationChanged(Location location)
      {
        if (location != null)
        {
          // The hook is called before the filter below, so every network fix reaches it even when
          // it is not stored.
          onReceiveLocation(1, location);
          // A network fix is kept when there is no fix yet, when GPS is inactive, or when it is
          // more than GPS_UPDATE_PERIOD newer. For example, with GPS active and a stored fix at
          // 10000 ms, a network fix at 14000 is ignored and one at 15001 replaces it.
          if ((lastKnownLocation_ == null) ||
              (!location_GPS_active_) ||
              (location.getTime() > lastKnownLocation_.getTime() + GPS_UPDATE_PERIOD))
          {
            lastKnownLocation_ = location;
          }
        } // location != null
      } // onLocationChanged()
      
      @Override 
      public void onStatusChanged(String provider, int status, Bundle extras) 
      {
        location_Network_active_ = (LocationProvider.AVAILABLE == status);
        if (!location_Network_active_)
        {
          Log.w(TAG_NAME, "Network location service not available!");
        }
        else
        {
          Log.v(TAG_NAME, "Network location service is available");
        }
      } // onStatusChanged()
      
      @Override
      public void onProviderEnabled(String provider) {}
      
      @Override
      public void onProviderDisabled(String provider)
      {
        location_Network_active_ = false;
      } // onProviderDisabled()
      
    }; // networkListener_
    
  public LocationService(Context context)
  {
    locationMgr_ = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    // Fails at construction rather than at the first onStart.
    if (locationMgr_ == null) throw new NullPointerException("LocationManager null pointer!");
    
    location_GPS_active_ = false;
    location_GPS_enabled_ = false;
    location_Network_active_ = false;
    location_Network_enabled_ = false;
  }
  
  public final void onStart()
  {
    // Clears everything first so state from an earlier run does not survive when a provider is now
    // off or throws.
    lastKnownLocation_ = null;
    
    location_GPS_active_ = false;
    location_GPS_enabled_ = false;
    location_Network_active_ = false;
    location_Network_enabled_ = false;
    
    try
    {
      location_GPS_enabled_ = locationMgr_.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (location_GPS_enabled_)
      {
        locationMgr_.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          GPS_UPDATE_PERIOD, 0, gpsListener_);
        // The cached GPS fix may be null or older than the valid duration; getLastKnownLocation
        // filters by age later.
        lastKnownLocation_ = locationMgr_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      else
      {
        Log.w(TAG_NAME, "onStart() GPS location procider is off!");
      }
    }
    catch(Exception exception)
    {
      // Any exception from querying or registering leaves GPS marked unused, and the network setup
      // below still runs.
      location_GPS_enabled_ = false;
    }
    
    try
    {
      location_Network_enabled_ =
          locationMgr_.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (location_Network_enabled_)
      {
        locationMgr_.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          NETWORK_UPDATE_PERIOD, 0, networkListener_);
        Location loc = locationMgr_.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null)
        {
          // The cached network fix replaces the GPS seed only when it is strictly newer; unlike
          // GPS, having a cached fix also marks network active.
          if ((lastKnownLocation_ == null) || (loc.getTime() > lastKnownLocation_.getTime()))
          {
            lastKnownLocation_ = loc;
          }
          location_Network_active_ = true;
        } // loc != null
      }
      else
      {
        Log.w(TAG_NAME, "onStart() Network location procider is off!");
      }
    }
    catch(Exception exception) 
    {
      location_Network_enabled_ = false;
    }
    
    if ((!location_GPS_enabled_) && (!location_Network_enabled_))
    {
      Log.e(TAG_NAME, "onStart() no location services!");
    }
  } // onStart()
  
  public final void onStop()
  {
    if (locationMgr_ != null)
    {
      if (location_GPS_enabled_)
      {
        // Listeners are removed only for providers that onStart registered, which is why the flags
        // are cleared only after this.
        locationMgr_.removeUpdates(gpsListener_);
      }
      if (location_Network_enabled_)
      {
        locationMgr_.removeUpdates(networkListener_);
      }
    } // locationMgr_ != null
    
    location_GPS_active_ = false;
    location_GPS_enabled_ = false;
    location_Network_active_ = false;
    location_Network_enabled_ = false;
    lastKnownLocation_ = null;
  } // onStop()
  
  // provider: 0 = GPS, 1 = network
  public void onReceiveLocation(int provider, Location location) {}
  
  public Location getLastKnownLocation()
  {
    Location result = null;
    
    // Returns null when no provider is enabled or active, even if a fix is stored.
    if ((location_GPS_enabled_ || location_GPS_active_) ||
        (location_Network_enabled_ || location_Network_active_))
    {
      // For example, a fix timed 1,000,000 ms is returned until the clock reads 1,299,999 ms and
      // is null from 1,300,000 on; a fix timed in the future always passes.
      if ((lastKnownLocation_ != null) && ((System.currentTimeMillis() - lastKnownLocation_.getTime()) <
          LAST_KNOWN_LOCATION_VALID_DURATION))
      {
        result = lastKnownLocation_;
      }
    }
    
    return result;
  } // getLastKnownLocation()
  
} // LocationService
