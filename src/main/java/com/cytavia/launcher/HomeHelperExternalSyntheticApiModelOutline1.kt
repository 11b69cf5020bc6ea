/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.cytavia.launcher

/**
 * Being abstract, it cannot be instantiated.
 */
abstract class /*synthetic*/ HomeHelperExternalSyntheticApiModelOutline1
