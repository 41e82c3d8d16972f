/*
 * Access levels a user can hold on a collection: owner, viewer or collaborator.
 */
package com.oblafen.streamforge.library

enum class CollectionAccess { OWNER, VIEWER, COLLABORATOR }
