package com.zenbelor.karaokejanny
