/*
 * Loads the given request's response as type T through the GsonLoader superclass, overriding Gson
 * creation so Date values are read by DateDeserializer.
 */
package ch.beekeeper.sdk.utils;

import ch.ubique.libs.gson.Gson;
import ch.ubique.libs.gson.GsonBuilder;
import ch.ubique.libs.net.GsonLoader;

import java.util.Date;

import org.apache.http.client.methods.HttpUriRequest;

public class BeekeeperGsonLoader<T> extends GsonLoader<T> {

	public BeekeeperGsonLoader(HttpUriRequest request, Class<T> clazz) {
		super(request, clazz);
	}

	@Override
	protected Gson createGson() {
		return new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
	}
}
