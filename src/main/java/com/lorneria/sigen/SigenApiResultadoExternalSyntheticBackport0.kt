package com.lorneria.sigen
