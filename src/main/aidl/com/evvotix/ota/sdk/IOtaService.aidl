package com.evvotix.ota.sdk;

interface IOtaService {
}
