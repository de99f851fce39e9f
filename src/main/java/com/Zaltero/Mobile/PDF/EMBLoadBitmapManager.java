/*
 * Class with no members yet.
 */
package com.Zaltero.Mobile.PDF;

public class EMBLoadBitmapManager
{
}
