package com.valsaro.myaccount.events.pojos.collector.bundle;

/**
 * Free-form data about the source named by SourceClass.
 */
public class SourceData
{
}
