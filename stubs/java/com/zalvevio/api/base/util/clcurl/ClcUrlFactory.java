/*
 * Stand-in for the Gx server client library (com.zalvevio.*): makes and parses Gx URLs.
 */
package com.zalvevio.api.base.util.clcurl;

import java.util.ArrayList;
import java.util.List;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;

public final class ClcUrlFactory {

	private ClcUrlFactory() {
	}

	/**
	 * @param path the object's path in the model, elements separated by "/"; empty for the model's
	 *            root
	 */
	public static ClcServerObjectUrl getServerUrl(String persistenceModel, String path, String host, int port) {
		return new ClcServerObjectUrl(host, port, new ClcPersistenceEntry(persistenceModel, elements(path)));
	}

	public static ClcServerFileUrl getServerFileUrl(String absolutePath) {
		return new ClcServerFileUrl(absolutePath);
	}

	public static ClcUrl<?> createClcUrl(String url) throws InvalidClcUrlException {
		if (url.startsWith(ClcServerFileUrl.PREFIX) && url.startsWith("/", ClcServerFileUrl.PREFIX.length())) {
			return getServerFileUrl(url.substring(ClcServerFileUrl.PREFIX.length()));
		}
		if (url.startsWith(ClcServerObjectUrl.PREFIX)) {
			List<String> elements = elements(url.substring(ClcServerObjectUrl.PREFIX.length()));
			int colon = elements.isEmpty() ? -1 : elements.get(0).lastIndexOf(':');
			if (colon > 0 && elements.size() > 1) {
				try {
					int port = Integer.parseInt(elements.get(0).substring(colon + 1));
					return new ClcServerObjectUrl(elements.get(0).substring(0, colon), port,
							new ClcPersistenceEntry(elements.get(1), elements.subList(2, elements.size())));
				} catch (NumberFormatException e) {
					// reported below
				}
			}
		}
		throw new InvalidClcUrlException("Not a Gx URL: " + url);
	}

	private static List<String> elements(String path) {
		List<String> elements = new ArrayList<>();
		for (String element : path.split("/")) {
			if (!element.isEmpty()) {
				elements.add(element);
			}
		}
		return elements;
	}
}
