/*
 * Binder that hands a bound client the SentinelService given at construction, through its service
 * field.
 */
package app.device;

import android.os.Binder;

import com.pelsavik.android.mcmlibs.SentinelService;

public final class ServiceBinder extends Binder {
	public ServiceBinder(SentinelService service) {
		this.service = service;
	}

	final public SentinelService service;
}
