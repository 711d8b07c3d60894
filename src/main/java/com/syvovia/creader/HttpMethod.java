/*
 * Chooses how HttpRequest.execute sends parameters: as a URL-encoded form body for POST or as a
 * query string for GET.
 */
package com.syvovia.creader;

enum HttpMethod {
	GET, POST;
}
