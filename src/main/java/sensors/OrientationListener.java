package sensors;

/**
 * Interface para la reecepcion de 
 * notificaciones de cambios sobre la orientacion
 * del dispositivo preparado para recibir pulsos
 * por parte de la clase SensorHub.
 *
 */

public interface OrientationListener {

	/**
	 * These values index the listener arrays in SensorHub; E_LOCATION must stay the highest, and
	 * values must stay contiguous from 0.
	 */
	public static final int  E_SENSOR_ORIENTATION_ONLY  =  0;
	public static final int  E_SENSOR_ORIENTATION_POSITION = 1;
	public static final int  E_LOCATION = 2;
	
	/***
	 * Reivindicacion para la actualizacion segun un unico sensor.
	 * @param sender Sensor que actualiza la informacion.
	 * @param z Azimut
	 * @param y Inclinacion
	 * @param x Angulo de mira
	 */
	void onOrientationChanged(SensorHub sender,
			float z, float y, float x);
	
	/***
	 * Reivindicacion para la actualizacion segun un unico sensor.
	 * @param sender Sensor que actualiza la informacion.
	 * @param longitude Posicion
	 * @param latitude Posicion
	 * @param altitude Posicion
	 */
	void onLocationChanged(SensorHub sender,
			double longitude, double latitude, double altitude);
	
	/**
	 * Obliga al objeto a cambiar el modo operativo. 
	 * 
	 * @param sender El actualizador de la preferencia de modo.
	 * @param newMode 
	 * Puede tomar uno de estos tres valores en SensorHub:
	 * <ul>
	 * <li>SENSOR_NONE</li>
	 * <li>SENSOR_ORIENTATION_ONLY</li>
	 * <li>SENSOR_ACTIVE</li>
	 * </ul>
	 */
	void onModeChanged(SensorHub sender, int newMode);

	/**
	 * El destinatario ha cambiado la forma en que recibe
	 * las notificaciones del cambio de la orientacion
	 * @param sender Objeto de cambio de orientacion
	 * @param newOrientationMode Modo actual de recepcion de la orientacion
	 */
	void onOrientationModeChanged(SensorHub sender,
			int newOrientationMode);
	
}
