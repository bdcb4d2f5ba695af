/*
 * Package-private enum naming two environments, DEV and PROD, visible only here.
 */
package com.lanritix.audiostreaming.service.analytics.model;

enum EnvEnum {
    DEV, PROD
}
