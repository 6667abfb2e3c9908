/*
 * An empty interface that declares no methods, so implementing it adds no obligations.
 */
package com.norratro.c2dm;

public interface C2DMExtension {
}
