package com.valsaro.myaccount.events.pojos.shared;

/**
 * Base of the collector's request events.
 */
public class OsDetailEntity
{
}
