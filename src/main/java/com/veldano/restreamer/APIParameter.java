package com.veldano.restreamer;

/**
 * Names of the provisioning parameters, and of the actions, as they appear in a Provision.
 */
public enum APIParameter {
    type, action, list, create, kill, scopename, outputname, host, port, ip, cast, recording;
}
