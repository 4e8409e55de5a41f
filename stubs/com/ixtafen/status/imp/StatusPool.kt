// Publisher helper (status library): the store of status values whose changes EwTriggerSDK reports;
// passed to listeners as the source of a change.
package com.ixtafen.status.imp

class StatusPool
