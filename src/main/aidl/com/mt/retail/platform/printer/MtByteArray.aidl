package com.mt.retail.platform.printer;

parcelable MtByteArray;
