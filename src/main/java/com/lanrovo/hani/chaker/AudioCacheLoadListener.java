package com.lanrovo.hani.chaker;

/**
 * The listener of a loaded cache: it reports to the service of the receiver that loaded it.
 */
public class AudioCacheLoadListener extends AudioCacheServiceListener {

	public AudioCacheLoadListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
