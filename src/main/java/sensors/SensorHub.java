package sensors;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.location.LocationCallback;
import app.location.LocationClient;
import app.location.LocationServices;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Centro de captura y combinacion de datos 
 * de sensores de movimiento.
 */

public class SensorHub implements
		SensorEventListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{

	// Modos de deteccion en los diferentes
	// sensores el SENSOR_NONE no se debe usar, ni permitir la
	// suscripcion a dicho valor. Tan solo
	// se usa desde los sensores para indicar
	// que estan suspendidos.
	public static final int SENSOR_NONE = 0;
	/**
	 * Subscription modes are 1 and 2 only; 0 signals a suspended sensor and is what the hub starts
	 * in and falls back to when capture stops.
	 */
	public static final int SENSOR_ORIENTATION_ONLY = 1;
	public static final int SENSOR_ACTIVE = 2;
	private static SensorHub instance = null;



	/***
	 * Matrices de rotacion y angulos de orientacion
	 * calculados a partir del sensor de rotacion.
	 */
	private float rotationMatrix[] = new float[16];
	private float remappedMatrix[] = new float[16];
	private float lastOrientation[] = new float[3];
	private float orientation[] = new float[3];
	private SensorManager sensorManager;
	private Sensor rotationSensor;
    /**
     * Se ignora la primera lectura que es anomala
	 */
	private boolean ignoreNextReading;

	/**
	 * Fused location results arrive here on the main looper, because setLocationUpdates registers
	 * this callback with Looper.getMainLooper().
	 */
	private LocationCallback locationCallback = new LocationCallback() {

		@Override
		public void onLocationResult(LocationResult locationResult) {
			updateLocation(locationResult.getLastLocation());
		}
	};

	/**
	 * Modo actual para la respuesta a la localizacion
	 * puede ser SENSOR_NONE, SENSOR_ORIENTATION_ONLY, SENSOR_ACTIVE.
	 * SENSOR_ORIENTATION_ONLY indica que unicamente se entrega la orientacion
	 * del dispositivo y solo se considera que el GPS esta activo,
	 * si se recibe una deteccion de posicion.
	 * Si se selecciona SENSOR_ACTIVE se solicitaran actualizaciones automaticas
	 * de posicion por GPS, para ello se debera ejecutar el metodo
	 * "resume". Si se pone de nuevo SENSOR_NONE se dejaran de pedir
	 * actualizaciones de la posicion a google play services.
	 */
	private int locationMode;
	/**
	 * Modo de operacion para la orientacion
	 * puede ser SENSOR_NONE, SENSOR_ORIENTATION_ONLY, SENSOR_ACTIVE.
	 * El modo actual puede diferir del modo esperado.
	 */
	private int orientationMode;
	/**
	 *  Ultima localizacion detectada.
	 */
	private Location lastLocation;
	private boolean simulated;
	/**
	 * Escuchadores suscritos, uno por cada tipo de captura.
	 */
	private ArrayList listeners[];
	private int listenerCounts[];
	/**
	 * Indica si se han registrado las actualizaciones
	 * de posicion en Google Play Services
	 */
	private boolean locationUpdatesReady;
	// Manejador que centraliza las llamadas a las capacidades
	// del API de google play servicios
	private GoogleApiClient googleApiClient;
	// Estado establecido sobre el proveedor de servicios de localizacion.
	private boolean locationUpdatesActive;
	private LocationManager locationManager;
	private LocationClient fusedLocationClient;
	private LocationRequest locationRequest;

	/***
	 * Contructor del gestor de comunicacion
	 * @param context
	 */
	private SensorHub(Context context) {
		
		if (context == null) {
			throw new NullPointerException("Sensor Manager - Context is null");
		}

		simulated = false;
		lastLocation = null;
		locationMode = SENSOR_NONE;
		orientationMode = SENSOR_NONE;

		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
				
		orientationRegistered = false;
		locationUpdatesReady = false;
		// One list and one counter per capture kind, indexed 0..E_LOCATION, so E_LOCATION must
		// stay the highest capture constant.
		listeners = new ArrayList[OrientationListener.E_LOCATION + 1];
		listenerCounts = new int[OrientationListener.E_LOCATION + 1];

		for (int i = 0; i <= OrientationListener.E_LOCATION; i++) {
			listenerCounts[i] = 0;
			listeners[i] = new ArrayList<OrientationListener>();
		}
		googleApiClient = null;
		locationUpdatesActive = false;
	}

	/**
	 * Sends a new subscriber the current mode, and the last value only when the mode is
	 * SENSOR_ACTIVE. A location subscriber gets nothing more if no fix has arrived yet.
	 */
	private void notifyListener(OrientationListener olis, int captureMode) {

		if (captureMode == OrientationListener.E_LOCATION) {
			olis.onModeChanged(this, locationMode);
			if (locationMode ==  SENSOR_ACTIVE) {
				if (lastLocation != null)
					olis.onLocationChanged(this, lastLocation.getLongitude(),
							lastLocation.getLatitude(), lastLocation.getAltitude());
			}
		} else {
			olis.onOrientationModeChanged(this, orientationMode);
			if (orientationMode ==  SENSOR_ACTIVE) {
                olis.onOrientationChanged(this,
                        lastOrientation[0], lastOrientation[1], lastOrientation[2]);
            }
		}
	}

	private void releaseOrientation() {
		//TODO: Desconectar escuchador sensores
	}

	private void acquireOrientation() {
		//TODO: Activar escuchador de sensores
	}

	/**
	 * Notifica el cambio de localiazacion a todos los  escuchadores de localizacion.
	 * Esto se debe llamar si se recibe una nueva posicion de orientacion o simulada
	 */
	private void notifyLocationListeners() {

		// Nothing is sent while no fix exists or while the mode is not active. In
		// SENSOR_ORIENTATION_ONLY, fixes are withheld until updateLocation promotes the mode.
		if ((lastLocation != null) 
				&& (locationMode ==  SENSOR_ACTIVE) 
				&& (listenerCounts[OrientationListener.E_LOCATION] > 0)) {

			Iterator it = listeners[OrientationListener.E_LOCATION].iterator();
			OrientationListener olis;

			while (it.hasNext()) {
				olis = (OrientationListener) it.next();
				olis.onLocationChanged(this, lastLocation.getLongitude(),
						lastLocation.getLatitude(), lastLocation.getAltitude());
			}
		}
	}
	/***
	 * Se ha recibido una nueva posicion
	 * @param loc
	 */
	private void updateLocation(Location loc) {

		// While simulating, real fixes are dropped so they cannot overwrite the simulated
		// Location.
		if(simulated)
			return;
		// The first real fix after connecting promotes the mode to active, and listeners get
		// onModeChanged before the first onLocationChanged.
		if(locationMode ==  SENSOR_ORIENTATION_ONLY)
			setLocationMode(SENSOR_ACTIVE);

		if (locationMode ==  SENSOR_ACTIVE) {
			lastLocation = loc;
			notifyLocationListeners();
		}
	}

	/***
	 * Notifica el cambio de orientaccion a todos los escuchadores de orientaccion.
	 * Esto se debe llamar si se recibe un nuevo angulo de orientacion o simulado.
	 */
	private void notifyOrientationListeners() {

		Iterator it;

		// Covers indices 0 and 1, the two orientation kinds; location subscribers (index 2) never
		// receive angles.
		for (int captureMode = 0; captureMode < OrientationListener.E_LOCATION; captureMode++) {

			if (listenerCounts[captureMode] > 0) {
				it = listeners[captureMode].iterator();
				OrientationListener olis = null;

				while (it.hasNext()) {
					olis = (OrientationListener) it.next();
					olis.onOrientationChanged(this, lastOrientation[0],
							lastOrientation[1], lastOrientation[2]);
				}
			}
		}
	}

	private boolean orientationRegistered;

	/***
	 * Inicia las capturas de posicion y orientacion que hagan
	 * falta para satisfacer la peticion.
	 * @param captureMode El tipo de sensor que se desea activar
	 * @param context El contexto que solicita la activacion
	 */
	private void startCapture(int captureMode, Context context) {

		// Capture is started only for the first subscriber of a kind, because addSensorListener
		// calls this before adding the listener to the list.
		if (listeners[captureMode].size() == 0) { // ninguno activo !
			switch (captureMode) {
			case OrientationListener.E_LOCATION:
				startGoogleLocation(context);
				break;
			// Position+orientation shares the rotation sensor with orientation-only. If that
			// sensor is already running for orientation-only, it is not registered again, and
			// control falls through to start it otherwise.
			case OrientationListener.E_SENSOR_ORIENTATION_POSITION:

				if(hasListeners(OrientationListener.E_SENSOR_ORIENTATION_ONLY)) {
					acquireOrientation();
					break;
				}
				// Caer abajo.
			case OrientationListener.E_SENSOR_ORIENTATION_ONLY:
				startOrientationCapture();
				break;
			}
		}
	}
	
	/**
	 * Cambia el modo de recepcion de movimiento
	 * el nuevo modo sera escuchado por los objetos
	 * que se hayan suscrito.
	 * 
	 * @param mode
	 * El nuevo modo que se usara para la recepcion de datos, puede ser:
	 * <ul>
	 * <li>SENSOR_NONE</li>
	 * <li>SENSOR_ORIENTATION_ONLY</li>
	 * <li>SENSOR_ACTIVE</li>
	 * </ul>
	 */
	private void setLocationMode(int mode) {
		
		// Repeated identical modes are filtered, so listeners see each transition once.
		if(locationMode == mode)
			return;
		
		locationMode = mode;
		
		// Si cambia de modo se mandara la correspondiente notificacion
		// a los listeners.
		
		if(listenerCounts[OrientationListener.E_LOCATION] > 0) {
			
			Iterator it = listeners[OrientationListener.E_LOCATION].iterator();
			OrientationListener olis;

			while (it.hasNext()) {
				olis = (OrientationListener) it.next();
				olis.onModeChanged(this, mode);
			}
		}
	}
	
	/**
	 * Cambia el modo activo para la orientacion
	 * el nuevo modo sera escuchado por los objetos
	 * que se hayan suscrito.
	 * 
	 *
	 * @param newMode El modo de sensor de orientacion deseado. 
	 * Valores 'confirmados' son  SENSOR_NONE, SENSOR_ORIENTATION_ONLY, SENSOR_ACTIVE.
	 * SENSOR_NONE indica que se debe no se usara la orientacion del dispositivo.
	 * SENSOR_ORIENTATION_ONLY indica que unicamente se entrega la orientacion
	 * pero hasta que no arranque el F.Loc no se enviara la posicion.
	 * SENSOR_ACTIVE indica que se debe recibir/entregar actualizaciones de la
	 * orientacion y del F.Loc.
	 */
	private void setOrientationMode(int newMode) {
		
		// Same filtering as for location. Listeners of both orientation kinds are told, but
		// location listeners are not.
		if(orientationMode == newMode)
			return;
		
		orientationMode = newMode;

		Iterator it;
		
		for (int captureMode = 0; captureMode < OrientationListener.E_LOCATION; captureMode++) {

			if (listenerCounts[captureMode] > 0) {
				it = listeners[captureMode].iterator();
				OrientationListener olis = null;

				while (it.hasNext()) {
					olis = (OrientationListener) it.next();
					olis.onOrientationModeChanged(this, orientationMode);
				}
			}
		}
	}

	/**
	 * Desactiva un tipo de captura.
	 * @param captureMode Tipo de captura.
	 */
	private void stopCapture(int captureMode) {

		// Runs after the listener is removed, so an empty list means the last subscriber of that
		// kind has left.
		if (listeners[captureMode].size() == 0) { // ninguno activo !
			switch (captureMode) {
			case OrientationListener.E_LOCATION:

				stopLocationCapture();
				break;

			// The shared rotation sensor is stopped only when neither orientation kind has
			// subscribers left.
			case OrientationListener.E_SENSOR_ORIENTATION_POSITION:

				if(hasListeners(OrientationListener.E_SENSOR_ORIENTATION_ONLY)) {
					releaseOrientation();
					break;
				}
				stopOrientationCapture();
				break;

			case OrientationListener.E_SENSOR_ORIENTATION_ONLY:

				if(hasListeners(OrientationListener.E_SENSOR_ORIENTATION_POSITION)) {
					break;
				}
				stopOrientationCapture();
				break;
			}
		}
	}

	/**
	 * Detiene las actualizaciones de localizacion de Google Play Services
	 */
	private void stopLocationUpdates() {

		if(googleApiClient != null) {

			setLocationUpdates(false);
			googleApiClient.disconnect();
		}
	}
	
	/***
	 * Detiene la captura de localizacion
	 */
	private void stopLocationCapture() {

		// locationUpdatesReady guards against stopping twice, and against stopping a capture that
		// never started.
		if(locationUpdatesReady) {

			// The mode is reset before updates stop, so listeners see SENSOR_NONE even while
			// simulating.
			setLocationMode(SENSOR_NONE); // Esto se poner aqui siempre

			if (!simulated) {
				stopLocationUpdates();
			}
			locationUpdatesReady = false;
		}
	}

	/***
	 * Detiene la captura de sensores de movimiento
	 */
	private void stopOrientationCapture() {

		// Sets orientationMode to SENSOR_NONE, so late sensor events that still arrive are ignored
		// by onSensorChanged.
		if(orientationRegistered) { // si hay algo que hacer
			if(sensorManager != null && rotationSensor != null) {
				sensorManager.unregisterListener(this);
				rotationSensor = null;
			}
			setOrientationMode(SENSOR_NONE);
			orientationRegistered = false;
		}
	}

	/***
	 * Inicia la captura de localizacion. No hay ninguna validacion.
	 * @param context Contexto de captura
	 */
	private void startLocationCapture(Context context) {

        // Starts in the waiting mode; only a real fix in updateLocation switches it to active.
        setLocationMode(SENSOR_ORIENTATION_ONLY);

		// connect() starts the connection; the fused updates themselves are requested later in the
		// onConnected(Bundle) callback.
		if(connectGoogleApi(context)) { // da igual que modo de orientacion se este usando
            googleApiClient.connect();
		}
	}

	/***
	 * Inicia la captura de posicion y si hace falta
	 * la orientacion.
	 * @param context Contexto de la activacion
	 */
	private void startGoogleLocation(Context context) {

		// The simulated path goes straight to active because lastLocation already holds the
		// simulated point.
		if(!locationUpdatesReady) {
			if(simulated) { // Si se esta usando localizacion simulada
				setLocationMode(SENSOR_ACTIVE);
			} else { // en caso contrario se debe activar el gestor de localizacion
				startLocationCapture(context);
			}
			locationUpdatesReady = true;
		}
	}

	/***
	 * Inicia las capturas de sensores de movimiento usados
	 * para la detrminacion del punto de vista del observador.
	 */
	private void startOrientationCapture() {

		if(!orientationRegistered) {

			setOrientationMode(SENSOR_ORIENTATION_ONLY);

			// The first rotation reading is dropped, and the next one only seeds lastOrientation
			// for the jump check.
			ignoreNextReading = true;
			// If the device has no rotation vector sensor, the hub stays marked registered but no
			// angles ever arrive, and the mode stays SENSOR_ORIENTATION_ONLY.
			rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

			if (rotationSensor != null) {
				sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
			orientationRegistered = true;
		}

		//TODO NOT SIMULATED AND NOT GOOGLE PLAY LOCATION SENSOR NOT SUPPORTED


	}

	/***
	 * Recupera la unica instancia del gestor de capturas
	 * de movimiento (sensores y proveedores Gp de localizacion)
	 * usado por la aplicacion.
	 * 
	 * @return La instancia del objeto encargado de
	 * las peticiones de actualizacion de datos de movimiento.
	 */
	public static SensorHub getInstance() {
		// Returns null until init has been called.
		return instance;
	}

	/***
	 * Inicializa la instancia del gestor de
	 * peticiones de sensores de movimiento.
	 * 
	 * @param context
	 */
	public static void init(Context context) {

		if (instance == null) {
			// Only the first context is kept; later init calls are ignored.
			instance = new SensorHub(context);
		}
	}

	/*
	 * Indica si hay algun escuchador interesado
	 * en el tipo de sensores especificado
	 */
	private boolean hasListeners(int captureMode) {
		return (listeners[captureMode].size() > 0);
	}

    /**
     * Synchronized, and only actual changes reach the fused client, so repeated calls do not
     * register the same callback twice.
     */
    private synchronized void setLocationUpdates(boolean active) {

        if(active != locationUpdatesActive) {

            locationUpdatesActive = active;

            if(active)
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            else
                fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }


    /****
     * Crea la conexcion con Google Play Services
	 * y prepara el elemento para recibir posiciones
     * si es para la forma de operacion esperada
     * @param context Contexto que lanza la peticion
	 * @return Si la conexion con Google Api - Play servicios se
	 * debe considerar como /operativa/
     */
    private boolean connectGoogleApi(Context context) {

		if(googleApiClient == null) {

            try {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

				locationRequest = LocationRequest.create();

				// Requests fixes every 2000 ms, accepting them as often as every 1000 ms, at high
				// accuracy.
				locationRequest.setInterval(2000L);

				locationRequest.setFastestInterval(1000L);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				fusedLocationClient = LocationServices.newClient(context);
            } catch (Exception ex){
                // Any failure while building the client leaves it null, so connectGoogleApi
                // reports false and a later call retries.
                googleApiClient = null;
            }
        }
        return googleApiClient != null;
    }

	/**
	 * Elimina un escuchador especificando cual
	 * ha dejado de estar interesado.
	 * 
	 * @param olis
	 *            Objeto que declina la subscripcion
	 * @param captureMode
	 *            El tipo de sensor la subscripcion.
	 */
	public void removeSensorListener(OrientationListener olis,
			int captureMode) {

		if (captureMode < 0 || captureMode > OrientationListener.E_LOCATION) { // evitando corrupciones
			throw new InvalidParameterException(
					"Sensor Manager removeSensorListener - invalid value for captureMode:"
							+ captureMode);
		}

		// A listener that was not subscribed is ignored, so counts cannot go negative.
		if(listeners[captureMode].remove(olis)) {
			listenerCounts[captureMode]--; // decremennto numero de suscriptores

			stopCapture(captureMode);
		} // si no estaba no se puede desvincular
	}

	/***
	 * Permite simular una posicion geografica
	 * del usuario mientras se esta usando la aplicacion.
	 * Esto provoca que el sistema de captura solo
     * se vaya a comportar a nivel de orientacion.
	 * Una vez terminada la simulacion es necesario
	 * volver a configurar los listeners para que
	 * reanuden la captura.
	 * 
	 * @param longitude
	 *            Longitud simulada.
	 * @param latitude
	 *            Latitud simulada.
	 * @param altitude
	 *            Altitud simulada.
	 */
	public void simulateLocation(double longitude, double latitude,
			double altitude) {
		//TODO: mirar cuando se usa el simulador

		if (!simulated) {
			// Entering simulation stops real updates once; later calls only move the simulated
			// point.
			simulated = true;

			if (locationUpdatesReady) {
				stopLocationUpdates();
			}
			setLocationMode(SENSOR_ACTIVE);
			// The provider name is only a label for the created Location.
			lastLocation = new Location("Simulated");
		}

		lastLocation.setLongitude(longitude);
		lastLocation.setLatitude(latitude);
		lastLocation.setAltitude(altitude);
		lastLocation.setTime((new Date()).getTime());
		notifyLocationListeners();
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int i) {
		// On suspension, an active location mode falls back to waiting until fixes resume, and a
		// SENSOR_NONE mode is left alone.
		if (locationMode !=  SENSOR_NONE) {
			setLocationMode(SENSOR_ORIENTATION_ONLY);
        }

		setLocationUpdates(false);
	}

	@Override
	public void onConnected(Bundle bundle) {

		if (locationMode !=  SENSOR_NONE) {
			// Seeds listeners with the last known fix if it is younger than 300000 ms (5 minutes),
			// then starts periodic updates.
			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {

						@Override
						public void onSuccess(Location location) {

                            if(location != null) {
                                if ((new Date()).getTime()
                                        - location.getTime() < 300000) {
                                    updateLocation(location);
                                }
                            }
							if (locationMode != SENSOR_NONE) {
								setLocationUpdates(true);
							}
						}
					});
		}
	}

	/**
	 * Registra un nuevo hueco como escuchador de las actualizaciones
	 * de datos asociadas al sensor.
	 * Arranca el flujo de mensajes si consideramos que el sensor no se esta usando.
	 * 
	 * @param olis Destino de los mensajes emitidos por el sensor de orientacion.
	 * @param captureMode El tipo de mensaje que se esta pidiendo,
	 * los valores posibles son:
	 * <ul>
	 * <li>E_SENSOR_ORIENTATION_ONLY Obtiene datos de azimut inclinacion y accimut</li>
	 * <li>E_SENSOR_ORIENTATION_POSITION Obtiene informacion
	 * de situacion geografica conjugada con informacion
	 * de angulo de mira.</li>
	 * <li>E_LOCATION Obtiene informacion de posicion</li>
	 * </ul>
	 * 
	 * @param context El contexto que ejecuta la activacion.
	 */
	public void addSensorListener(OrientationListener olis,
			int captureMode, Context context) {

		if (captureMode < 0 || captureMode > OrientationListener.E_LOCATION) { // evitando corrupciones
			throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:" + captureMode);
		}

		// Capture starts before the listener is added, because startCapture treats an empty list
		// as meaning no capture is running yet.
		startCapture(captureMode, context);

		// The new listener gets the current state before it starts receiving regular
		// notifications.
		notifyListener(olis, captureMode);

		listenerCounts[captureMode]++; // incremento numro de suscriptores

		listeners[captureMode].add(olis);
	}

	/**
	 * Indica si los servicios de Google Play pueden ser usados,
	 * o si el error que lo impide puede ser resuelto por el usuario.
	 * @param context Contexto activacion del servicio
	 * @return Si es posible la activacion del servicio de localizacion.
	 */
	public boolean isPlayServicesAvailable(Context context) {

		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		// 0 means services are usable. Otherwise the result is true only when the error is one the
		// user can resolve.
		if(result == 0)
			return true;
		if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
			return true;
		}
		return false;
	}

	/***
	 * Obliga si es posible a arrancar el gestor de localiazacion con el
	 * proveedor de datos GPS de Android.
	 * 
	 * @param context 
	 */
	public void resume(Context context) {

		// Does nothing unless simulation is on; it returns to real fixes only if location capture
		// was started earlier.
		if(this.simulated) {
			this.simulated = false;

			if(this.locationUpdatesReady) { // en el caso de que estuviera con los sensores
				setLocationMode(SENSOR_ORIENTATION_ONLY);
				startLocationCapture(context);
			}
		}
	}

	/***
	 * Se asegura que el sistema de posicion esta
	 * activado, sino devuelte false...
	 * @param context Contexto activacion del listener
	 * @return true /locationManager/ en caso de estar activado
	 */
	public boolean isLocationProviderAvailable(Context context) {

		if(locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		try {
			// GPS is checked first, then network; an exception from either provider counts as that
			// provider being unavailable.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return true;
			}
		} catch (Exception ex) {
			Log.e("SensorManager", "Location Manager for GPS unavailable");
		}

		try {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				return true;
			}
		} catch (Exception ex) {
			Log.e("SensorManager", "Location Manager for Network unavailable");
		}

		return false;
	}

	/***
	 * Indica si el dispositivo tiene proveedor de localizacion GPS,
	 * este activado o no.
	 * @param context Contexto de la consulta
	 * @return true si existe el proveedor GPS
	 */
	public boolean hasGpsProvider(Context context) {

		if(locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Called when the accuracy of the registered sensor has changed.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Retrieves the rotation vector from the device sensor, and then
	 * get the orientation angles from it.
	 * 
	 * @param event
	 *            The sensor event
	 */

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

			if (orientationMode == SENSOR_NONE) {
				return;
			}
			// Calculate the rotation matrix from the rotation vector
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

			// Remap the rotation matrix to ensure the orientation angles
			// are not sensitivied by the location of the device.
			SensorManager.remapCoordinateSystem(rotationMatrix,
					SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);

            // Calculate the orientation angles
			// based on the remapped rotation matrix.
			// The resulting angles represent the rotation of
			// the device relative to the world.

			if(orientationMode == SENSOR_ORIENTATION_ONLY) { // some hysteresis to filter invalid positions

				SensorManager.getOrientation(remappedMatrix, orientation);

				if(ignoreNextReading) {
					ignoreNextReading = false;
					return;
				}

				float delta = Math.abs(orientation[0] - lastOrientation[0])
						+ Math.abs(orientation[1] - lastOrientation[1])
						+ Math.abs(orientation[2] - lastOrientation[2]);

				// Stored even when rejected, so the next reading is compared with this one and not
				// with the last accepted one.
				System.arraycopy(orientation, 0, lastOrientation, 0, 3); // ultima copia inicial

				if(delta > 0.2617994f) // 15 grados --> refresco
					return;

				setOrientationMode(SENSOR_ACTIVE);

			} else { // actual mode is  SENSOR_ACTIVE
				// Once active, every reading is accepted without a jump check.
				SensorManager.getOrientation(remappedMatrix, lastOrientation);
			}
			
			notifyOrientationListeners();
		}
	}

	/**
	 * Verifica si la aplicacion es compatible con
	 * los servicios proporcionados por Google Play Services.
	 * 
	 * @param activity
	 *            Contexto para desencadenar el cuadro de dialogo
	 *            y obligar al usuario a tener / instalar las librerias
	 *            de Google Play.
	 * @return si la aplicacion / dispositivo es compatible con Google Play Services
	 * y en caso de no serlo se le indica al usuario que se requiere instalarlas.
     */
	public boolean checkPlayServices(final Activity activity) {

		if(activity == null)
			return false;

		int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        if (res != 0) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(res)) {
				// The dialog is shown only for errors the user can resolve; the method still
				// returns false.
				Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, res, 0);
				dialog.show();
			}
			return false;
        }
        return true;
    }
}
