package com.selverix.d2e.resource;

/**
 * Marks a resource that a document carries (resource lists, transfer resources).
 */
public interface IResource {
}
